/*
 * Shows the My Maps placemarks around the current GPS fix on a north-up screen, together with a
 * status line for the serving LTE cell and a line from the centre to the placemark that carries
 * that cell's ECI. loadMyMap reads the map into MyMapManager on a worker thread and posts the
 * outcome back with runOnUiThread. GPS fixes, finished loads and changes delivered to
 * onSharedPreferenceChanged all end in redraw. redraw rebuilds the text, the marker views and
 * MyView's line from location, message and the map manager, so it has to run on the UI thread.
 */
package jp.valberen.kmlsekaicamera

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import jp.valberen.kmlsekaicamera.setting.SettingsFragment
import jp.valberen.kmlsekaicamera.util.EciUtil
import jp.valberen.kmlsekaicamera.util.LatLng
import jp.valberen.kmlsekaicamera.util.MyException
import jp.valberen.kmlsekaicamera.util.Utils
import jp.valberen.kmlsekaicamera.util.bandwidthStr
import jp.valberen.kmlsekaicamera.util.ci
import jp.valberen.kmlsekaicamera.util.mccString
import jp.valberen.kmlsekaicamera.util.mncString
import jp.valberen.kmlsekaicamera.util.pci
import jp.valberen.kmlsekaicamera.util.rsrp
import jp.valberen.kmlsekaicamera.util.tac
import jp.valberen.kmlsekaicamera.util.timingAdvanceStr
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

class MainActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener,
    LocationListener {
    companion object {
        /**
         * Set in onCreate to the most recently created activity; because it is lateinit, reading
         * it before any onCreate throws UninitializedPropertyAccessException.
         */
        lateinit var instance: MainActivity
    }

    /**
     * Written by the loader thread in loadMyMap and read by redraw on the UI thread.
     */
    private val myMapManager = MyMapManager()
    private lateinit var prefs: SharedPreferences
    /**
     * Null until the first fix arrives, and while it is null redraw places no markers and no line.
     */
    private var location: Location? = null
    // The message of the last failed map load, shown above the serving cell
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_main)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Settings stands in place of the screen; Back pops it and the screen shows again.
        supportFragmentManager.addOnBackStackChangedListener {
            findViewById<View>(R.id.container).visibility =
                if (supportFragmentManager.backStackEntryCount == 0) View.VISIBLE else View.GONE
        }
        // Passes reload false on start, while the reload menu item and a URL change pass true; the
        // flag goes on to readMyMap.
        loadMyMap(false)
        startLocationUpdates()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.reload -> loadMyMap(true)
            // Settings replaces the whole content view and goes on the back stack, so the listener
            // above hides the container until Back pops it.
            R.id.settings -> supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment()).addToBackStack(null).commit()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * A new URL reloads the map, while a new radius only redraws because the map is unchanged;
     * other keys and a null key are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "myMapUrl" -> loadMyMap(true)
            "maxDistance" -> redraw()
        }
    }

    /**
     * When the URL has no mid, the mid is empty and the map is cleared at once on the UI thread,
     * with no worker thread started.
     */
    private fun loadMyMap(reload: Boolean) {
        val mid = Utils.getMyMapMidFromUrl(prefs.getString("myMapUrl", ""))
        if (mid == "") {
            message = null
            myMapManager.clearMyMap()
            redraw()
            return
        }
        thread {
            // A MyException shows its own message, and an IOException shows its toString so the
            // exception class stays visible.
            val error = try {
                myMapManager.readMyMap(mid, File(cacheDir, "$mid.kmz"), reload)
                null
            } catch (e: MyException) {
                e.message
            } catch (e: IOException) {
                e.toString()
            }
            runOnUiThread {
                // A successful load sets message back to null, so an earlier error line
                // disappears.
                message = error
                error?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
                redraw()
            }
        }
    }

    /**
     * Without the permission, this asks for it and returns, and onRequestPermissionsResult calls
     * back here once it is granted. With the permission, GPS fixes come every 1000 ms with no
     * minimum distance.
     */
    private fun startLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
            return
        }
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is requested, so only the first result is checked; an empty result
        // array gives null and does nothing.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates()
        }
    }

    override fun onLocationChanged(location: Location) {
        this.location = location
        redraw()
    }

    /**
     * The radius in metres is stored as a string; a missing or non-numeric value falls back to the
     * max_distance_default resource.
     */
    private fun maxDistance(): Int {
        return prefs.getString("maxDistance", null)?.toIntOrNull()
            ?: getString(R.string.max_distance_default).toInt()
    }

    // The registered cell of the operator that Utils.getActiveMnc picks
    private fun servingCell(): CellInfo? {
        // allCellInfo needs fine location, so without it there is no serving cell.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val cells = (getSystemService(TELEPHONY_SERVICE) as TelephonyManager).allCellInfo ?: return null
        val mnc = Utils.getActiveMnc(cells)
        // The first registered cell whose MNC matches wins; if getActiveMnc gives null or no cell
        // matches, the result is null.
        return cells.firstOrNull { it.isRegistered && it.mncString == mnc }
    }

    private fun redraw() {
        val lines = listOfNotNull(message).toMutableList()
        val cell = servingCell()
        if (cell != null) {
            // Null means the map defines no ECIs, so the name is left off the line; an empty name
            // means this ECI is not in the map, and it shows as -.
            val name = myMapManager.getName(cell.ci)
            lines.add("${cell.mccString}-${cell.mncString} TAC:${cell.tac} ECI:${EciUtil.getEnbLcid(listOf(cell.ci))}" +
                    " PCI:${cell.pci} ${cell.bandwidthStr} RSRP:${cell.rsrp} TA:${cell.timingAdvanceStr}" +
                    if (name == null) "" else " ${name.ifEmpty { "-" }}")
        }
        findViewById<TextView>(R.id.textView).text = lines.joinToString("\n")

        val markers = findViewById<FrameLayout>(R.id.markers)
        val myView = findViewById<MyView>(R.id.myView)
        markers.removeAllViews()
        // The markers and the line are cleared first, so a lost fix or cell leaves nothing stale
        // on screen.
        myView.lineVisible = false
        val loc = location
        if (loc != null) {
            val ll = LatLng(loc.latitude, loc.longitude)
            val maxDistance = maxDistance()
            // North up around the centre; maxDistance reaches the nearer edge of the screen.
            val cx = markers.width / 2f
            val cy = markers.height / 2f
            // Pixels per metre. For example, a 1080×1920 area gives cx 540 and cy 960, and with
            // 5000 m the scale is 540/5000 = 0.108, so a placemark 5000 m due east lands at x =
            // 540 + 540 = 1080, the right edge.
            val scale = min(cx, cy) / maxDistance
            val x = { m: MarkerData -> cx + m.distance * scale * cos(m.rad) }
            // rad counts counter-clockwise from east (0 is east, π/2 is north), and screen y grows
            // downward, hence the minus.
            val y = { m: MarkerData -> cy - m.distance * scale * sin(m.rad) }
            for (m in myMapManager.getNePlacemark(ll, maxDistance)) {
                val view = TextView(this)
                view.text = "${m.placemark.name}\n${m.placemark.snippet}\n${m.distance}m"
                view.gravity = Gravity.CENTER_HORIZONTAL
                m.bitmap?.let { view.setCompoundDrawablesWithIntrinsicBounds(null, BitmapDrawable(resources, it), null, null) }
                // measure(0, 0) measures the view unspecified in both directions, which gives its
                // wrap-content size; that size is needed to centre the view on its point before
                // layout.
                view.measure(0, 0)
                view.x = x(m) - view.measuredWidth / 2
                view.y = y(m) - view.measuredHeight / 2
                markers.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            }
            // Null when the serving ECI has no placemark or that placemark lies beyond the lookup
            // limit, and then no line is drawn.
            val ciMarker = cell?.let { myMapManager.getCiPlacemark(ll, it.ci) }
            if (ciMarker != null) {
                myView.lineVisible = true
                myView.x1 = cx
                myView.y1 = cy
                myView.x2 = x(ciMarker)
                myView.y2 = y(ciMarker)
            }
        }
        // MyView is repainted every time, including when the line has just been hidden.
        myView.invalidate()
    }
}
