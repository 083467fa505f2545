/*
 * Tests MyMapManager on a KMZ cache file written before each load, while the server has no maps,
 * so any download fails with the not-found error. Two placemarks lie about 0.9 km east and 1.1 km
 * north of the origin. Two with ECIs lie about 89 km north and 111 km south. Together they check
 * distance, direction, the radius filter and the distance limit on the ECI lookup.
 */
package jp.valberen.kmlsekaicamera

import jp.valberen.kmlsekaicamera.stubs.MyMapsServer
import jp.valberen.kmlsekaicamera.util.LatLng
import jp.valberen.kmlsekaicamera.util.MyException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MyMapManagerTest {
    private val dir = Files.createTempDirectory("map").toFile()
    // Serves an empty maps folder: any download gets 404
    private val server = MyMapsServer(Files.createTempDirectory("maps").toFile())
    private val origin = LatLng(35.0, 139.0)

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("mymap.url")
    }

    private fun load(): MyMapManager {
        // Set before readMyMap, so any download that is attempted reaches this empty server.
        System.setProperty("mymap.url", server.url)
        val cache = writeKmz(File(dir, "mid.kmz"), placemark("east", "<address>35.0,139.01</address>") +
                placemark("north", "<address>35.01,139.0</address>") +
                placemark("near 40000-1", "<address>35.8,139.0</address>") +
                placemark("far 40000-2", "<address>34.0,139.0</address>"))
        val manager = MyMapManager()
        // reload is false and the file was just written, so the cache is used; a download here
        // would fail.
        manager.readMyMap("mid", cache, false)
        return manager
    }

    @Test
    fun cacheYoungerThanAnHourIsParsedWithoutDownload() {
        assertEquals(2, load().getNePlacemark(origin, 5000).size)
        // Backdating the file by 3601 s makes it older than an hour, so readMyMap downloads, gets
        // 404 and throws, and the new manager stays empty.
        File(dir, "mid.kmz").setLastModified(System.currentTimeMillis() - 3601 * 1000)
        val manager = MyMapManager()
        val e = assertThrows(MyException::class.java) { manager.readMyMap("mid", File(dir, "mid.kmz"), false) }
        assertEquals("マイマップが見つかりません", e.message)
        assertEquals(0, manager.getNePlacemark(origin, 5000).size)
    }

    @Test
    fun markerDistanceAndDirection() {
        val manager = load()
        val markers = manager.getNePlacemark(origin, 5000).associateBy { it.placemark.name }
        // The expected values fit about 1113 m per 0.01° of latitude, and that figure times cos
        // 35°, about 912 m, per 0.01° of longitude.
        assertEquals(912, markers["east"]!!.distance)
        assertEquals(0f, markers["east"]!!.rad, 0.01f)
        assertEquals(1113, markers["north"]!!.distance)
        assertEquals((Math.PI / 2).toFloat(), markers["north"]!!.rad, 0.0001f)
        // With a 1000 m radius, north at 1113 m is left out and east at 912 m stays.
        assertEquals(listOf("east"), manager.getNePlacemark(origin, 1000).map { it.placemark.name })
    }

    @Test
    fun ciPlacemarkWithin100km() {
        val manager = load()
        // near is 0.8° north, 89056 m, inside the 100 km limit; far is 1° south, about 111 km, so
        // getCiPlacemark gives null although getPlacemark still finds it.
        assertEquals(89056, manager.getCiPlacemark(origin, 40000L * 256 + 1)!!.distance)
        assertNotNull(manager.getPlacemark(40000L * 256 + 2))
        assertNull(manager.getCiPlacemark(origin, 40000L * 256 + 2))
        // An ECI the map lacks gives an empty name while the map defines ECIs; after clearMyMap,
        // or with a map that has no ECIs, the result is null.
        assertEquals("", manager.getName(40000L * 256 + 3))
        manager.clearMyMap()
        assertNull(manager.getName(40000L * 256 + 3))
        manager.readMyMap("mid", writeKmz(File(dir, "mid.kmz"), placemark("no eci", "<address>35.0,139.0</address>")), false)
        assertNull(manager.getName(40000L * 256 + 3))
    }
}
