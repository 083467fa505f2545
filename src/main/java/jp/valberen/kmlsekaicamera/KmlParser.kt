/*
 * Reads a KML document, optionally unpacked from a zipped MyMap cache file, into placemarks, icon
 * styles and a lookup from ECI numbers to placemarks. parseMyMap unzips the archive next to the
 * cache file, sets extDir and passes doc.kml to parse. parse clears all state, then walks kml,
 * Document, Style, StyleMap, Folder and Placemark with a pull parser. It then builds eciMap and
 * makes each StyleMap id point to its normal style. Each read function starts on its element's
 * start tag and ends on its end tag, and unknown elements go to skip. loadBitmap resolves icon
 * paths against extDir, so parseMyMap must run before it.
 */
package jp.valberen.kmlsekaicamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Xml
import jp.valberen.kmlsekaicamera.util.EciUtil
import jp.valberen.kmlsekaicamera.util.LatLng
import jp.valberen.kmlsekaicamera.util.ZipUtil
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * A null namespace lets require match an element name in any namespace, which fits because
 * namespace processing is turned off in parse.
 */
private val ns: String? = null

/**
 * KML Parser
 */
class KmlParser {
    companion object {
        private const val TAG = "KmlParser"
    }

    /**
     * Built only by readPlacemark. styleUrl has its leading character dropped, eciAry is sorted
     * without duplicates, and snippet comes from EciUtil.getEnbLcid(eciAry).
     */
    data class Placemark(
        val name: String,
        val description: String,
        val styleUrl: String,
        val ll: LatLng,
        val eciAry: List<Long>,
        val snippet: String
    )

    /**
     * Every field is nullable and mutable so that readIconStyle can fill it in step by step. A
     * Style with no IconStyle keeps all fields null.
     */
    data class KmlStyle(
        var styleUrl: String?,
        var key: String?,
        var href: String?,
        var x: Int?,
        var y: Int?,
        var scale: Float?
    )

    val placemarks: MutableList<Placemark> = mutableListOf()
    /**
     * Keyed by Style id. After parse it is also keyed by StyleMap id, and that entry holds the
     * same KmlStyle object as its target style.
     */
    val kmlStyleMap: MutableMap<String, KmlStyle> = mutableMapOf()
    /**
     * When several placemarks share an ECI, the one that comes later in the document wins.
     */
    val eciMap: MutableMap<Long, Placemark> = mutableMapOf()
    /**
     * Maps a StyleMap id to the id of its normal style, without the leading '#'. It is only read
     * at the end of parse.
     */
    private val kmlStyleMapMap: MutableMap<String, String> = mutableMapOf()

    var name = ""
    var description = ""

    // doc.kml/images展開先
    lateinit var extDir: Path

    /**
     * Resets every parse result, but extDir keeps its last value.
     */
    fun clear() {
        synchronized(placemarks) {
            placemarks.clear()
        }
        kmlStyleMap.clear()
        kmlStyleMapMap.clear()
        eciMap.clear()
        eciDefined = false
        name = ""
        description = ""
    }

    fun loadBitmap(kmlStyle: KmlStyle): Bitmap? {
        // The href from IconStyle is relative to the unzip directory. BitmapFactory.decodeFile
        // returns null if the file can't be decoded.
        val iconPath = Paths.get(extDir.toString(), kmlStyle.href)
        return BitmapFactory.decodeFile(iconPath.toString())
    }

    /*
    Unzip the MyMap cache file and parse its doc.kml
     */
    fun parseMyMap(cacheFile: File) {
        Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込み開始します")
        val dName = cacheFile.nameWithoutExtension
        val dParent = cacheFile.parent.toString()
        // For /cache/abc.kmz, extDir is /cache/abc and the KML is expected at /cache/abc/doc.kml.
        extDir = Paths.get(dParent, dName)
        val kmzFilePath = Paths.get(dParent, dName, "doc.kml")
        try {
            // unzip
            ZipUtil.unzipFile(cacheFile.toPath(), extDir)
            synchronized(placemarks) {
                parse(Files.newInputStream(kmzFilePath))
            }
        } catch (e: Exception) {
            Log.w(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込み失敗しました")
            Log.w(TAG, e.toString())
            clear()
        }
        // The success message is logged only when some ECI was found, so a KML without ECIs loads
        // without this log line.
        if (eciMap.isNotEmpty()) {
            Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMap読み込みました")
        }
    }

    /*
    Parse KML inputStream
     */
    fun parse(inputStream: InputStream) {
        // parse clears first so that repeated calls don't pile up results.
        clear()
        inputStream.use {
            val parser: XmlPullParser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)
            // Moves to the root start tag and skips the prolog, because readKml requires the
            // parser to be on that tag.
            parser.nextTag()
            readKml(parser)
            createEciMap()
        }
        // This runs after the whole document is read, so a StyleMap can refer to a Style declared
        // later. Example: StyleMap "m1" with normal "#s1" gives kmlStyleMap["m1"] =
        // kmlStyleMap["s1"]. A missing target is skipped, which leaves "m1" without a style.
        for (kv in kmlStyleMapMap) {
            if (kmlStyleMap[kv.value] != null) {
                kmlStyleMap[kv.key] = kmlStyleMap[kv.value]!!
            }
        }
    }

    private fun createEciMap() {
        for (placemark in placemarks) {
            for (eci in placemark.eciAry) {
                eciMap[eci] = placemark
            }
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readKml(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "kml")
        // A callee leaves the parser on its child's end tag, so the next call to next() moves past
        // that tag. The loop stops at this element's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "Document" -> readDocument(parser)
                else -> skip(parser)
            }
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readDocument(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "Document")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Placemarks are read only inside a Folder; a Placemark placed directly under Document
            // is skipped.
            when (parser.name) {
                "name" -> name = readTag(parser, "name")
                "description" -> description = readTag(parser, "description")
                "Style" -> readStyle(parser)
                "StyleMap" -> readStyleMap(parser)
                "Folder" -> readFolder(parser)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Document")
    }

    private fun createKmlStyle(): KmlStyle {
        return KmlStyle(null, null, null, null, null, null)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readStyle(parser: XmlPullParser) {
        // Only Style elements directly under Document are read
        val kmlStyle = createKmlStyle()
        parser.require(XmlPullParser.START_TAG, ns, "Style")
        val styleId = parser.getAttributeValue(null, "id")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "IconStyle" -> readIconStyle(parser, kmlStyle)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Style")
        // The style is stored only after its end tag is reached, and a later Style with the same
        // id replaces it.
        kmlStyleMap[styleId] = kmlStyle
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readIconStyle(parser: XmlPullParser, kmlStyle: KmlStyle) {
        // initial value
        kmlStyle.scale = 1.0f
        // Defaults are set before reading, so a missing scale gives 1.0 and a missing hotSpot
        // leaves x and y at -1.
        kmlStyle.x = -1
        kmlStyle.y = -1
        parser.require(XmlPullParser.START_TAG, ns, "IconStyle")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "scale" -> kmlStyle.scale = readTag(parser, "scale").toFloat()
                "Icon" -> {
                    // The Icon children are read inline with the same loop pattern, and the last
                    // href wins.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) continue
                        when (parser.name) {
                            "href" -> kmlStyle.href = readTag(parser, "href")
                            else -> skip(parser)
                        }
                    }
                    parser.require(XmlPullParser.END_TAG, ns, "Icon")
                }
                "hotSpot" -> {
                    // The attributes have to be read while the parser is still on the hotSpot
                    // start tag, before readTag advances it. A decimal such as a fraction unit's
                    // "0.5" is truncated; a missing or non-numeric x or y makes the parse throw.
                    kmlStyle.x = parser.getAttributeValue(null, "x").toFloat().toInt()
                    kmlStyle.y = parser.getAttributeValue(null, "y").toFloat().toInt()
                    readTag(parser, "hotSpot")
                }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "IconStyle")
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readStyleMap(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "StyleMap")
        // Children that are not Pair are skipped.
        val styleMapId = parser.getAttributeValue(null, "id")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "Pair" -> {
                    var key = ""
                    var styleUrl = ""
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) continue
                        when (parser.name) {
                            "key" -> key = readTag(parser, "key")
                            "styleUrl" -> styleUrl = readTag(parser, "styleUrl")
                            else -> skip(parser)
                        }
                    }
                    // Only the "normal" pair is kept and "highlight" is ignored. substring(1)
                    // drops the '#', and on an empty styleUrl it throws, which aborts the parse.
                    if (key == "normal") {
                        styleUrl = styleUrl.substring(1)
                        kmlStyleMapMap[styleMapId] = styleUrl
                    }
                    parser.require(XmlPullParser.END_TAG, ns, "Pair")
                }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "StyleMap")
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readFolder(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, ns, "Folder")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "name" -> readTag(parser, parser.name)
                "Placemark" -> {
                    val placemark = readPlacemark(parser)
                    // Placemarks without a usable location are dropped.
                    if (placemark != null) {
                        placemarks.add(placemark)
                    }
                }
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Folder")
    }

    /**
     * Becomes true once any placemark yields at least one ECI, and clear sets it back to false.
     */
    var eciDefined = false

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readPlacemark(parser: XmlPullParser): Placemark? {
        parser.require(XmlPullParser.START_TAG, ns, "Placemark")
        var name = ""
        var description = ""
        var styleUrl = ""
        var ll: LatLng? = null
        val eciList = mutableListOf<Long>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "name" -> name = readTag(parser, "name").trim()
                "description" -> description = readTag(parser, "description").trim()
                "address" -> ll = readAddress(parser)
                "styleUrl" -> styleUrl = readTag(parser, "styleUrl")
                "Point" -> ll = readPoint(parser)
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Placemark")
        // When both address and Point are present, the later one wins, even if it parsed to null.
        if (ll == null) {
            return null
        }
        // ECIs are collected from the name text first and then from the description text.
        if (eciList.size == 0) {
            eciList.addAll(EciUtil.getEciFromMemo(name))
            eciList.addAll(EciUtil.getEciFromMemo(description))
        }
        // Example: ECIs [5, 3, 5] become [3, 5].
        val eciAry = eciList.sorted().distinct()
        if (!eciDefined) {
            if (eciAry.size > 0) {
                eciDefined = true
            }
        }
        // Drops the leading "#"; a placemark without a styleUrl keeps "" and gets no icon.
        styleUrl = styleUrl.drop(1)
        return Placemark(name, description, styleUrl, ll, eciAry, EciUtil.getEnbLcid(eciAry))
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readPoint(parser: XmlPullParser): LatLng? {
        parser.require(XmlPullParser.START_TAG, ns, "Point")
        var coordinates: String? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "coordinates" -> coordinates = readTag(parser, "coordinates")
                else -> skip(parser)
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "Point")
        var ll : LatLng? = null
        if (coordinates != null) {
            // KML coordinates are longitude first: "139.7,35.6,0" gives lat 35.6 and lng 139.7. A
            // non-numeric value throws NumberFormatException, which ends the whole parse.
            val cols = coordinates.split(",")
            if (2 <= cols.size) {
                val lat = cols[1].toDouble()
                val lng = cols[0].toDouble()
                ll = LatLng(lat, lng)
            }
        }
        return ll
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readAddress(parser: XmlPullParser): LatLng? {
        var ll : LatLng? = null
        parser.require(XmlPullParser.START_TAG, ns, "address")
        // An empty address element gives an empty string, and so no location.
        val address = readText(parser)
        // Unlike Point, the address text is read as latitude first: "35.6,139.7". A street
        // address, which is not two numbers, gives no location.
        val cols = address.split(",")
        if (2 <= cols.size) {
            val lat = cols[0].toDoubleOrNull()
            val lng = cols[1].toDoubleOrNull()
            if (lat != null && lng != null) ll = LatLng(lat, lng)
        }
        parser.require(XmlPullParser.END_TAG, ns, "address")
        return ll
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readChildTag(parser: XmlPullParser, tag: String): String {
        var data = ""
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == tag) {
                data = readTag(parser, tag)
            } else {
                skip(parser)
            }
        }
        return data
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readTag(parser: XmlPullParser, tag: String): String {
        // The element must hold only text. A nested child element makes the second require throw.
        parser.require(XmlPullParser.START_TAG, ns, tag)
        val data = readText(parser)
        parser.require(XmlPullParser.END_TAG, ns, tag)
        return data
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        // For an empty element, next() lands directly on the end tag and the result stays empty.
        // Otherwise nextTag moves from the text to the end tag that readTag checks.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /*
     * Skips the current element together with all of its children
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        // skip must start on a start tag, so that depth 1 stands for the element being skipped.
        if (parser.eventType != XmlPullParser.START_TAG) {
            throw IllegalStateException()
        }
        // Example: for <a><b/></a>, the depth goes 1, 2 at b's start, 1 at b's end and 0 at a's
        // end, which leaves the parser on a's end tag.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
