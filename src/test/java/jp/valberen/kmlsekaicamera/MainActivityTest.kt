/*
 * Checks MainActivity end to end under Robolectric: the marker views and status line built by
 * redraw, the settings screen writing maxDistance and the activity reacting to it, and a wrong map
 * URL clearing the map. Each test begins with start(), which sets the permission, the URL and the
 * cells before the activity is built and simulates the fix after it. It then waits on the main
 * looper until the markers appear. Each test instance gets its own server, which tearDown stops.
 */
package jp.valberen.kmlsekaicamera

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import jp.valberen.kmlsekaicamera.setting.SettingsFragment
import jp.valberen.kmlsekaicamera.stubs.MyMapsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MyMapsServer()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // Set before each test so the activity's download goes to this instance's port.
        System.setProperty("mymap.url", server.url)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("mymap.url")
    }

    /**
     * All cells share fixed values so the status line is predictable; only registration and ECI
     * vary.
     */
    private fun cell(registered: Boolean, ci: Int): CellInfo = CellInfoLteBuilder.newBuilder()
        .setRegistered(registered)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("440").setMnc("10").setCi(ci)
            .setPci(100).setTac(1234).setEarfcn(1500).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setTimingAdvance(5).build())
        .build()

    // Starts MainActivity at Tokyo Metropolitan Government with the sample map and two cells
    private fun start(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        prefs.edit().putString("myMapUrl", "1KmlSekaiCameraSampleMapCellSites").commit()
        shadowOf(app.getSystemService(TelephonyManager::class.java))
            .setAllCellInfo(listOf(cell(false, 36454 * 256 + 27), cell(true, 36454 * 256 + 24)))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.6895; longitude = 139.6917 })
        // Markers appear only once the background load has finished and redraw has run on the main
        // thread.
        waitFor { markerTexts(activity).isNotEmpty() }
        return activity
    }

    /**
     * Polls for up to 10 s and fails on timeout; each turn idles the main looper so that work
     * posted from the loader thread runs.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun markers(activity: MainActivity) = activity.findViewById<FrameLayout>(R.id.markers).let { layout ->
        (0 until layout.childCount).map { layout.getChildAt(it) as TextView }
    }

    private fun markerTexts(activity: MainActivity) = markers(activity).map { it.text.toString() }

    @Test
    fun showsNearbyMarkersAndServingCell() {
        val activity = start()
        // Each marker shows the placemark name, its snippet and the distance in metres.
        assertEquals(listOf("Nishi-Shinjuku 36454-24,27\n36454-24,27\n752m", "Yoyogi\n123456-1,2\n1179m"),
            markerTexts(activity))
        // The name comes last because this placemark carries the serving ECI; 20MHz comes from
        // earfcn 1500, since the cell reports no bandwidth.
        assertEquals("440-10 TAC:1234 ECI:36454-24 PCI:100 20MHz RSRP:-90 TA:5 Nishi-Shinjuku 36454-24,27",
            activity.findViewById<TextView>(R.id.textView).text.toString())
        val myView = activity.findViewById<MyView>(R.id.myView)
        val marker = markers(activity)[0]
        assertTrue(myView.lineVisible)
        // The line ends at the centre of the serving-cell marker, within one pixel, because redraw
        // centres that view on the same point.
        assertEquals(marker.x + marker.measuredWidth / 2, myView.x2, 1f)
        assertEquals(marker.y + marker.measuredHeight / 2, myView.y2, 1f)
        // East of the centre and a little north of it
        assertTrue(myView.x2 > myView.x1 && myView.y2 < myView.y1)
    }

    @Test
    fun settingsMaxDistanceReachesMainActivity() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.settings)
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        // The preference dialog opens as a DialogFragment under the fixed tag that
        // androidx.preference uses.
        fragment.findPreference<EditTextPreference>("maxDistance")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager
            .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment
        val alert = dialog.dialog as AlertDialog
        val edit = alert.findViewById<EditText>(android.R.id.edit)!!
        // The field is numeric and holds at most six characters: setting 1234567 leaves 123456.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.inputType)
        edit.setText("1234567")
        assertEquals("123456", edit.text.toString())
        edit.setText("1000")
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With a 1000 m radius only the 752 m marker stays, and Yoyogi at 1179 m drops out.
        assertEquals("1000", prefs.getString("maxDistance", null))
        assertEquals(listOf("Nishi-Shinjuku 36454-24,27\n36454-24,27\n752m"), markerTexts(activity))

        // Back pops the settings fragment, and the back-stack listener makes the main container
        // visible again.
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.findViewById<FrameLayout>(R.id.container).isShown)
    }

    @Test
    fun wrongMidShowsNotFoundAndClearsMap() {
        val activity = start()
        // The server has no map for this mid, so the load fails with the not-found message.
        prefs.edit().putString("myMapUrl", "https://www.google.com/maps/d/viewer?mid=nosuchmap").commit()
        // Called by hand to run the URL-change path.
        activity.onSharedPreferenceChanged(prefs, "myMapUrl")
        // All markers vanish, so the failed load leaves nothing of the earlier map behind.
        waitFor { markerTexts(activity).isEmpty() }
        assertEquals("マイマップが見つかりません", ShadowToast.getTextOfLatestToast())
        // The error line sits above the serving-cell line.
        assertTrue(activity.findViewById<TextView>(R.id.textView).text.startsWith("マイマップが見つかりません\n"))
        // No line is drawn, because the cleared map has no placemark for the serving ECI.
        assertFalse(activity.findViewById<MyView>(R.id.myView).lineVisible)
    }
}
