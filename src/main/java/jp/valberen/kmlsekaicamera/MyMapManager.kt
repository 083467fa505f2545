/*
 * Downloads a KML map by id into a cache file, parses it into a shared KmlParser, and turns its
 * placemarks into MarkerData relative to a given position. readMyMap has to run first, because
 * every lookup reads the placemark list, style map and eci map that parsing fills, and clearMyMap
 * empties them again. getNePlacemark first prunes placemarks with a cheap latitude/longitude box,
 * and then createMarkerData computes the exact distance and angle.
 */
package jp.valberen.kmlsekaicamera

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import jp.valberen.kmlsekaicamera.util.LatLng
import jp.valberen.kmlsekaicamera.util.MyException
import jp.valberen.kmlsekaicamera.util.Utils
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

class MyMapManager {
    companion object {
        private const val TAG = "MyMapManager"
        /**
         * Multiplied by maxDistance in getNePlacemark to give the search box's half-height in
         * degrees of latitude.
         */
        private const val DEG_M = 9.0133729745762e-06
    }

    private val kmlParser: KmlParser

    init {
        kmlParser = KmlParser()
    }
    
    /**
     * When the stream cannot be opened, the parser is cleared before MyException is thrown, so old
     * placemarks do not survive a failed reload.
     */
    @Throws(IOException::class)
    fun readMyMap(mid: String, cacheFile: File, bReload: Boolean) {
        // 再読込指定、キャッシュが存在しない、またはキャッシュが1時間より古い場合はダウンロード
        if (bReload
            || !cacheFile.exists()
            || cacheFile.lastModified() < System.currentTimeMillis() - 3600 * 1000
        ) {
            Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMapダウンロード開始します")
            // The mymap.url system property can replace the base URL, and the id is appended
            // unchanged.
            val urlString = System.getProperty("mymap.url", "https://www.google.com/maps/d/kml?mid=") + mid
            val con = Utils.getHttpURLConnectionFromUrlString(urlString)
            var inputStream: InputStream? = null
            try {
                inputStream = con.inputStream
            } catch (ex: IOException) {
                kmlParser.clear()
                // マイマップURLが非公開
                if (con.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw MyException("マイマップが非公開です")
                } else if (con.responseCode == HttpURLConnection.HTTP_NOT_FOUND) { // 404 Not Found.
                    throw MyException("マイマップが見つかりません")
                } else if (con.responseCode in 500..599) { // HttpServerError
                    throw MyException("マイマップサーバーエラー(" + con.responseCode + ")")
                }
                // Any other status ends here; for example, 401 produces a message ending in (401).
                throw MyException("マイマップ取得エラー(" + con.responseCode + ")")
            }
            if (inputStream != null) {
                Utils.saveFromInputStream(inputStream, cacheFile)
                Log.i(TAG, "ＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸＸMyMapダウンロードし、キャッシュを保存しますた")
            }
        }
        if (cacheFile.exists()) {
            kmlParser.parseMyMap(cacheFile)
        }
    }
    
    fun getCiPlacemark(ll: LatLng, ci: Long): MarkerData? {
        val placemark = getPlacemark(ci)
        // The limit is fixed at 100000, so a placemark at that distance or farther yields null.
        return if (placemark != null) createMarkerData(placemark, ll, 100 * 1000) else null
    }
    
    fun getNePlacemark(ll: LatLng, maxDistance: Int): List<MarkerData> {
        val markerDataList = mutableListOf<MarkerData>()
        
        val coslat = cos(Math.toRadians(ll.latitude))
        val dLat = DEG_M * maxDistance
        // A degree of longitude shrinks with cos(latitude), so the box widens; at 60° latitude
        // coslat is 0.5, which makes dLng twice dLat.
        val dLng = dLat / coslat
        
        val lat0 = ll.latitude - dLat
        val lat1 = ll.latitude + dLat
        val lng0 = ll.longitude - dLng
        val lng1 = ll.longitude + dLng
        
        val placemarks = synchronized(kmlParser.placemarks) {
            // スレッドセーフにするためコピーしてから繰り返し処理
            ArrayList(kmlParser.placemarks)
        }
        // The bounds are strict and the box only prunes, so createMarkerData still rejects corner
        // points beyond maxDistance.
        for (m in placemarks) {
            if (lat0 < m.ll.latitude && m.ll.latitude < lat1
                && lng0 < m.ll.longitude && m.ll.longitude < lng1
            ) {
                val markerData = createMarkerData(m, ll, maxDistance)
                if (markerData != null) {
                    markerDataList.add(markerData)
                }
            }
        }
        return markerDataList
    }
    
    // MarkerData生成
    private fun createMarkerData(m: KmlParser.Placemark, ll: LatLng, maxDistance: Int): MarkerData? {
        val lat1 = Math.toRadians(ll.latitude)
        val lat2 = Math.toRadians(m.ll.latitude)
        val lng1 = Math.toRadians(ll.longitude)
        val lng2 = Math.toRadians(m.ll.longitude)
        // 丸め誤差でacosの定義域を外れないように制限
        val distance: Int = (6378136 * acos((cos(lat1) * cos(lat2) * cos(lng2 - lng1)
                + sin(lat1) * sin(lat2)).coerceIn(-1.0, 1.0))).roundToInt()
        var markerData: MarkerData? = null
        if (distance < maxDistance) {
            // アイコン画像作成
            val rad = ((Math.PI / 2) - atan2(
                sin(lng2 - lng1),
                cos(lat1) * tan(lat2) - sin(lat1) * cos(lng2 - lng1)
            )).toFloat()
            // If styleUrl has no entry in kmlStyleMap, the bitmap is null.
            val kmlStyle = kmlParser.kmlStyleMap[m.styleUrl]
            val bitmap = kmlStyle?.let { kmlParser.loadBitmap(it) }
            markerData = MarkerData(m, bitmap, distance, rad)
        }
        return markerData
    }
    
    fun getPlacemark(cellid: Long): KmlParser.Placemark? {
        return kmlParser.eciMap[cellid]
    }
    
    fun getName(cellid: Long): String? {
        // Returns null when no eci data was parsed, and an empty string when this cellid has no
        // placemark.
        return if (!kmlParser.eciDefined) {
            null
        } else getPlacemark(cellid)?.name ?: ""
    }
    
    
    fun clearMyMap() {
        kmlParser.clear()
    }
}
