/*
 * A single Robolectric test that launches MainActivity on PanelRule's clean state and checks the
 * activation screen's brand, field label and button. It then renders the window's decor view into
 * an ARGB bitmap and writes it out as a PNG through ImageIO. Native graphics mode is what lets the
 * view draw real pixels into the bitmap. The output folder comes from the carapp.outDir system
 * property and defaults to target.
 */
package dev.carapp.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: MainActivity in Robolectric against the panel stand-in, with no token
 * stored, opens on the activation screen; its picture goes to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartTest {
    private val panel = PanelRule()
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(panel).around(app)

    @Test fun opensOnActivationScreen() {
        // Prints the panel's URL and code, so the run's log shows how to activate against it.
        println("panel stand-in at ${panel.panel.url}; activation code: ${PanelRule.CODE}")
        app.onNodeWithText("byDev").assertIsDisplayed()
        app.onNodeWithText("activation code").assertIsDisplayed()
        app.onNodeWithText("Activate").assertIsDisplayed()

        app.waitForIdle()
        // Drawing runs on the UI thread after idling, so the captured frame matches the screen
        // just asserted.
        val bmp = app.runOnUiThread {
            val root = app.activity.window.decorView
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        }
        // getPixels yields packed ARGB ints, the same layout that TYPE_INT_ARGB takes in setRGB,
        // so the pixels copy over without conversion.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val img = BufferedImage(bmp.width, bmp.height, BufferedImage.TYPE_INT_ARGB)
            .apply { setRGB(0, 0, bmp.width, bmp.height, px, 0, bmp.width) }
        val out = File(System.getProperty("carapp.outDir", "target"), "screen.png")
        ImageIO.write(img, "png", out)
        println("screenshot: $out")
    }
}
