/*
 * Tests KmlParser on KMZ files built on the fly: styles resolved through a StyleMap, locations
 * taken from Point coordinates or a lat,lng address, ECIs read from names and descriptions, and a
 * failed parse resetting the parser. writeKmz and placemark also build the maps used in
 * MyMapManagerTest.
 */
package jp.valberen.kmlsekaicamera

import jp.valberen.kmlsekaicamera.util.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes a KMZ holding only doc.kml with the given placemarks, as My Maps would send it. */
fun writeKmz(file: File, placemarks: String, head: String = ""): File {
    ZipOutputStream(file.outputStream()).use {
        it.putNextEntry(ZipEntry("doc.kml"))
        // head goes before the Folder, and the tests use it for Style and StyleMap elements.
        it.write("<kml><Document>$head<Folder>$placemarks</Folder></Document></kml>".toByteArray())
    }
    return file
}

/**
 * Every placemark gets styleUrl #s, matching the StyleMap id in the first test; location is raw
 * KML, so it can be a Point, an address or both.
 */
fun placemark(name: String, location: String, description: String = "") =
    "<Placemark><name>$name</name><description>$description</description><styleUrl>#s</styleUrl>$location</Placemark>"

@RunWith(RobolectricTestRunner::class)
class KmlParserTest {
    private val dir = Files.createTempDirectory("kml").toFile()

    @Test
    fun parseReadsStylesLocationsAndEcis() {
        val parser = KmlParser()
        val styles = "<StyleMap id=\"s\"><Pair><key>highlight</key><styleUrl>#h</styleUrl></Pair>" +
                "<Pair><key>normal</key><styleUrl>#n</styleUrl></Pair></StyleMap>" +
                "<Style id=\"n\"><IconStyle><Icon><href>images/n.png</href></Icon><hotSpot x=\"3\" y=\"4\"/></IconStyle></Style>"
        // C has an ECI but no location, and it is dropped, since only A and B are listed
        // afterwards.
        parser.parseMyMap(writeKmz(File(dir, "m.kmz"), placemark("A 36454-27,24", "<Point><coordinates>139.7,35.6,0</coordinates></Point>", "36454-24") +
                placemark("B", "<address>35.5,139.5</address>", "123456 1-2") +
                placemark("C 40000-1", ""), styles))
        // The normal pair of StyleMap s leads to style n, so s takes n's icon and hot spot.
        assertEquals("images/n.png", parser.kmlStyleMap["s"]!!.href)
        assertEquals(3, parser.kmlStyleMap["s"]!!.x)
        assertEquals(listOf("A 36454-27,24", "B"), parser.placemarks.map { it.name })
        // KML coordinates are longitude first, so 139.7,35.6 becomes LatLng(35.6, 139.7), while
        // the address gives latitude first.
        assertEquals(LatLng(35.6, 139.7), parser.placemarks[0].ll)
        assertEquals(LatLng(35.5, 139.5), parser.placemarks[1].ll)
        // A's name has 36454-27,24 and its description 36454-24; the shared 24 appears once, the
        // ECIs are stored as eNB×256+cell in ascending order, and the snippet reads 36454-24,27.
        assertEquals(listOf(36454L * 256 + 24, 36454L * 256 + 27), parser.placemarks[0].eciAry)
        assertEquals("36454-24,27", parser.placemarks[0].snippet)
        // B's description yields ECI 123456×256+2, and eciMap points that ECI back at B.
        assertEquals(parser.placemarks[1], parser.eciMap[123456L * 256 + 2])
    }

    @Test
    fun failedParseLeavesNothing() {
        val parser = KmlParser()
        parser.parseMyMap(writeKmz(File(dir, "m.kmz"), placemark("A 36454-24", "<address>35.5,139.5</address>")))
        assertEquals(1, parser.placemarks.size)
        // The second parse has a non-numeric longitude, so the data from the first map must go
        // too: no placemarks, no ECIs, and eciDefined false.
        parser.parseMyMap(writeKmz(File(dir, "m.kmz"), placemark("A 36454-24", "<Point><coordinates>x,35.5</coordinates></Point>")))
        assertTrue(parser.placemarks.isEmpty() && parser.eciMap.isEmpty() && !parser.eciDefined)
    }

    @Test
    fun validKmlWithoutStyleUrlOrWithFractionHotSpotOrStreetAddressIsRead() {
        val parser = KmlParser()
        // A hot spot in fraction units must not make the parse fail.
        val styles = "<Style id=\"n\"><IconStyle><hotSpot x=\"0.5\" xunits=\"fraction\" y=\"1\" yunits=\"fraction\"/></IconStyle></Style>"
        // A has no styleUrl and no altitude; B's address is a street address, so its location
        // comes from its Point.
        parser.parseMyMap(writeKmz(File(dir, "m.kmz"), "<Placemark><name>A</name><Point><coordinates>139.7,35.6</coordinates></Point></Placemark>" +
                placemark("B", "<address>1-2 Nishi-Shinjuku, Tokyo</address><Point><coordinates>139.5,35.5</coordinates></Point>"), styles))
        assertEquals(listOf("A", "B"), parser.placemarks.map { it.name })
        assertEquals("", parser.placemarks[0].styleUrl)
        assertEquals(LatLng(35.5, 139.5), parser.placemarks[1].ll)
    }
}
