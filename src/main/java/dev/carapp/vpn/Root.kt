/*
 * Compose UI that picks a screen from the view model's flows. Root collects activation state, VPN
 * status and the last error, shows the activation, main or settings screen, and reports start
 * failures back to the view model. Each screen reads its own flows from VpnViewModel and sends
 * user actions back to it, while connect and disconnect go out through callbacks the caller
 * supplies. Screen gives every page the same scrolling, padded column, and ErrorHint shows the
 * current hint with a Dismiss that clears it.
 */
package dev.carapp.vpn

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.carapp.vpn.ui.Brand
import dev.carapp.vpn.ui.BrandMark
import dev.carapp.vpn.vpn.NetDiag
import dev.carapp.vpn.vpn.Status
import dev.carapp.vpn.vpn.VpnErrorHint

/**
 * The app's screens: nothing until the stored token is read, then activation, or the main
 * screen with its settings.
 */
@Composable
fun Root(vm: VpnViewModel, onConnect: () -> Unit, onDisconnect: () -> Unit) {
    val activated by vm.activated.collectAsState()
    val status by vm.status.collectAsState()
    val lastError by vm.lastError.collectAsState()
    // Keyed on both status and error text, so a new error message while already in Error reports
    // again. Any status other than Error does nothing here.
    LaunchedEffect(status, lastError) {
        if (status == Status.Error) lastError?.let { vm.reportStartFailure(it) }
    }
    when (activated) {
        null -> Unit
        false -> ActivationScreen(vm)
        true -> {
            // Remembered inside this branch, so each activation starts on the main screen.
            var settingsOpen by remember { mutableStateOf(false) }
            if (settingsOpen) SettingsScreen(vm, onClose = { settingsOpen = false })
            else MainScreen(vm, status, onConnect, onDisconnect, onSettings = { settingsOpen = true })
        }
    }
}

@Composable
private fun ActivationScreen(vm: VpnViewModel) {
    val busy by vm.busy.collectAsState()
    val notice by vm.activationNotice.collectAsState()
    val hint by vm.errorHint.collectAsState()
    // The typed code lives only in this composition and is handed to vm.activate unchanged. Both
    // short codes and full subscription links go through this one field.
    var code by remember { mutableStateOf("") }
    Screen {
        BrandMark()
        notice?.let { Text(it, color = Brand.warning, fontSize = 14.sp) }
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            placeholder = ComposableSingletons.MainActivityKt.activationCodePlaceholder,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Disabled while busy, so a second tap cannot start another activation while one is still
        // running.
        Button(onClick = { vm.activate(code) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Activate")
        }
        hint?.let { ErrorHint(it, onDismiss = vm::clearError) }
    }
}

@Composable
private fun MainScreen(
    vm: VpnViewModel,
    status: Status,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSettings: () -> Unit,
) {
    val metadata by vm.metadata.collectAsState()
    val hint by vm.errorHint.collectAsState()
    val update by vm.updates.available.collectAsState()
    // The cast throws if this is composed outside an Activity; installUpdate is given this
    // activity.
    val activity = LocalContext.current as Activity
    Screen {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark()
            IconButton(onClick = onSettings, content = ComposableSingletons.MainActivityKt.settingsIcon)
        }
        Text(status.name, color = if (status == Status.Connected) Brand.accent else Brand.text, fontSize = 24.sp)
        // Connecting counts as running, so a start can be cancelled with Disconnect. Stopping
        // shows a disabled Connect until the status changes. Every other status shows an enabled
        // Connect.
        if (status == Status.Connecting || status == Status.Connected) {
            Button(onClick = onDisconnect, modifier = Modifier.fillMaxWidth()) { Text("Disconnect") }
        } else {
            Button(onClick = onConnect, enabled = status != Status.Stopping, modifier = Modifier.fillMaxWidth()) {
                Text("Connect")
            }
        }
        // When metadata is missing or remainingLabel gives null, no line is drawn.
        metadata?.remainingLabel()?.let { Text(it, color = Brand.muted, fontSize = 14.sp) }
        hint?.let { ErrorHint(it, onDismiss = vm::clearError) }
        // The card appears only while an update is available. In the tests, tapping Update without
        // install permission opens the unknown-sources setting; with permission it queues a
        // download.
        update?.let { target ->
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Version ${target.version} is available", color = Brand.text, modifier = Modifier.weight(1f))
                    Button(onClick = { vm.updates.installUpdate(activity, target) }, content = ComposableSingletons.MainActivityKt.updateButtonLabel)
                }
            }
        }
    }
}

@Composable
private fun SettingsScreen(vm: VpnViewModel, onClose: () -> Unit) {
    val metadata by vm.metadata.collectAsState()
    Screen {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Settings", color = Brand.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onClose, content = ComposableSingletons.MainActivityKt.doneButtonLabel)
        }
        // The subscription card needs metadata, so it is left out until metadata has loaded.
        metadata?.let { SubscriptionCard(it) }
        Column { RoutingModeRow(vm.routingMode) }
        BoundInterfaceCard(NetDiag.lastMonitor)
        // Sign-out goes through the view model. The tests show it clears the token and returns to
        // activation, and a later activation starts again on Selective routing.
        Button(
            onClick = vm::signOut,
            colors = ButtonDefaults.buttonColors(containerColor = Brand.danger),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Sign out") }
    }
}

@Composable
private fun ErrorHint(hint: VpnErrorHint, onDismiss: () -> Unit) {
    SettingsCard {
        Text(hint.title, color = Brand.danger, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
        // The secondary text is optional; without it, only the title and Dismiss are shown.
        hint.hint?.let { Text(it, color = Brand.muted, fontSize = 13.sp) }
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
}

@Composable
private fun Screen(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}
