package dev.carapp.vpn.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "settings")

/**
 * Preferences DataStore holding the subscription token, the activated config
 * and the preferred edge tag.
 */
class Store(private val ctx: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("subscription_token")
        val CONFIG = stringPreferencesKey("config_json")
        val EDGE = stringPreferencesKey("preferred_edge_tag")
        val ROUTING = stringPreferencesKey("routing_mode")
    }

    val tokenFlow: Flow<String?> = ctx.dataStore.data.map { it[Keys.TOKEN] }

    /**
     * Each read takes one snapshot and returns null if the key was never saved or was cleared.
     */
    suspend fun token(): String? = ctx.dataStore.data.first()[Keys.TOKEN]
    suspend fun config(): String? = ctx.dataStore.data.first()[Keys.CONFIG]
    suspend fun preferredEdge(): String? = ctx.dataStore.data.first()[Keys.EDGE]
    /** "selective" (the panel's own routing) until "global" is saved. */
    suspend fun routingMode(): String = ctx.dataStore.data.first()[Keys.ROUTING] ?: "selective"

    /**
     * Token and config are written in one edit, so readers never see one without the other.
     */
    suspend fun saveActivation(token: String, configJson: String) {
        ctx.dataStore.edit {
            it[Keys.TOKEN] = token
            it[Keys.CONFIG] = configJson
        }
    }

    suspend fun savePreferredEdge(tag: String) {
        ctx.dataStore.edit { it[Keys.EDGE] = tag }
    }

    suspend fun saveRoutingMode(mode: String) {
        ctx.dataStore.edit { it[Keys.ROUTING] = mode }
    }

    /**
     * Also drops the preferred edge tag and the routing mode, not just the activation.
     */
    suspend fun clear() {
        ctx.dataStore.edit { it.clear() }
    }
}
