/*
 * Runs the whole app once under Robolectric from a single JUnit test configured by system
 * properties, then prints every visible text and writes a PNG of the screen. The server URL, the
 * permission, the preferences and the cell list must be in place before the activity is built,
 * since onCreate loads the map and registers for GPS straight away. The fix is simulated only
 * afterwards, so it reaches the listener that is already registered.
 */
package jp.valberen.kmlsekaicamera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.valberen.kmlsekaicamera.stubs.MyMapsServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The host's part for the start command: Robolectric runs the app, the stand-in My Maps server of
 * stubs/ serves the map, and Robolectric's shadows stand in for the GPS and the modem.
 * Properties: map (URL or mid), maxDistance, lat, lng, cells (mcc-mnc-eci,...; all registered).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun run() {
        val server = MyMapsServer()
        // Set before the activity starts; the value ends in mid= so that a map id can be appended.
        System.setProperty("mymap.url", server.url)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // commit writes synchronously, so the values are present before onCreate reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("myMapUrl", System.getProperty("map", "1KmlSekaiCameraSampleMapCellSites"))
            .putString("maxDistance", System.getProperty("maxDistance", "5000")).commit()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(
            System.getProperty("cells", "440-10-9332248,440-10-9332251").split(",").map {
                // For example, "440-10-9332248" gives mcc 440, mnc 10 and ci 9332248; extra parts
                // are ignored, fewer than three make the destructuring throw, and the ECI must fit
                // in an Int.
                val (mcc, mnc, eci) = it.split("-")
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(
                    CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(eci.toInt()).build()
                ).build()
            })
        // setup runs create, start, resume and visible, so the layout has sizes before any marker
        // is placed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = System.getProperty("lat", "35.6895").toDouble()
                longitude = System.getProperty("lng", "139.6917").toDouble()
            })
        // The map has loaded when markers or a load error show
        val markers = activity.findViewById<FrameLayout>(R.id.markers)
        // Polls for up to 15 s: the loader thread runs for real, so the test sleeps and then idles
        // the main looper to run the block posted by runOnUiThread.
        val end = System.currentTimeMillis() + 15000
        // A timeout is not treated as a failure; the screen is captured in whatever state it has
        // reached.
        while (markers.childCount == 0 && ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop()

        val decor = activity.window.decorView
        printTexts(decor)
        // NATIVE graphics mode makes draw render real pixels into this bitmap.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
    }

    /**
     * Walks the views depth first and prints each shown, non-empty TextView on one line, with its
     * line breaks written as " / ".
     */
    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println(view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
