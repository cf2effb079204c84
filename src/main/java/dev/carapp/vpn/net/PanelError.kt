package dev.carapp.vpn.net

/** Ошибка работы с панелью. [message] — готовый пользовательский текст на русском. */
class PanelError(
    message: String,
    val code: Int? = null,
    /** true — подписка истекла или удалена (GET вернул 410, или 404 по токену). */
    val subscriptionGone: Boolean = false,
) : Exception(message)
