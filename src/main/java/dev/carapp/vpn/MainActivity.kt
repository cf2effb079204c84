/*
 * Shows the Compose UI and starts the VPN through Android's consent flow. onConnect asks
 * VpnService.prepare; a consent dialog goes through prepareLauncher. The launcher's callback
 * starts DevbyVpnService when the result is OK, or reports the refusal to the view model. The
 * launcher must be registered in onCreate before the UI can call onConnect, because launch needs
 * the lateinit field to be set.
 */
package dev.carapp.vpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier

import dev.carapp.vpn.ui.Brand
import dev.carapp.vpn.vpn.DevbyVpnService

class MainActivity : ComponentActivity() {

    /**
     * The viewModels() delegate keeps VpnViewModel in the activity's ViewModelStore, so its state
     * and poller survive configuration changes.
     */
    private val vm: VpnViewModel by viewModels()

    private lateinit var prepareLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // registerForActivityResult has to be called while the activity is being created, before
        // it is started; registering later throws.
        prepareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == Activity.RESULT_OK) {
                DevbyVpnService.start(this)
            } else {
                vm.reportConsentDenied()
            }
        }

        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Brand.accent,
                    background = Brand.bg,
                    surface = Brand.bg,
                ),
            ) {
                Surface(modifier = Modifier.fillMaxSize(), color = Brand.bg) {
                    // Connect goes through the consent check in onConnect, while disconnect stops
                    // the service directly, because stopping needs no consent.
                    Root(vm, onConnect = ::onConnect, onDisconnect = { DevbyVpnService.stop(this) })
                }
            }
        }
    }

    private fun onConnect() {
        // A non-null intent means the user still has to grant VPN consent.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            prepareLauncher.launch(intent)
        } else {
            DevbyVpnService.start(this)
        }
    }
}
