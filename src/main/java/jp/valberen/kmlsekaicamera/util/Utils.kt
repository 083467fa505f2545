/*
 * Stateless helpers that copy an input stream to a file, open a GET connection, pick one network
 * code from registered cells, and pull a "mid" value from a URL or raw string. The methods share
 * no state and need no call order.
 */
package jp.valberen.kmlsekaicamera.util

import android.telephony.CellInfo
import android.text.TextUtils
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object Utils {

    private const val TAG: String = "Utils"

    @Throws(IOException::class)
    fun saveFromInputStream(inputStream: InputStream, cacheFile: File) {
        val dataInput = DataInputStream(inputStream)
        val fileOutput = FileOutputStream(cacheFile)
        val dataOut = DataOutputStream(fileOutput)
        val buffer = ByteArray(4096)
        var count = -1
        try {
            // `also` keeps each read's byte count so only that many bytes are written, e.g. a last
            // read of 1000 bytes writes 1000.
            while (dataInput.read(buffer).also { count = it } != -1) {
                dataOut.write(buffer, 0, count)
            }
        } finally {
            dataInput.close()
            fileOutput.close()
            dataInput.close()
            inputStream.close()
        }
    }

    @Throws(IOException::class)
    fun getHttpURLConnectionFromUrlString(urlString: String): HttpURLConnection {
        val url = URL(urlString)
        val con = url.openConnection() as HttpURLConnection
        con.readTimeout = 10000
        con.connectTimeout = 15000
        con.requestMethod = "GET"
        con.doInput = true
        // Connecting here means a failed connection throws IOException before the caller gets the
        // object.
        con.connect()
        return con
    }

    /**
     * Registered cells with a non-empty code are collected: none gives null and one gives that
     * code. With several, "11", "53" and "50" are tried in that order, then the first collected,
     * so ["20","50"] gives "50".
     */
    fun getActiveMnc(cellInfoAry: List<CellInfo>): String? {
        val listMnc: MutableList<String> = mutableListOf()
        for (cellInfo in cellInfoAry) {
            if (cellInfo.isRegistered) {
                val mncString = cellInfo.mncString
                if (mncString != null && mncString != "") {
                    listMnc.add(mncString)
                }
            }
        }
        return when (listMnc.size) {
            0 -> null
            1 -> listMnc[0]
            else -> {
                // 複数
                if (listMnc.contains("11")) {
                    "11"
                } else if (listMnc.contains("53")) {
                    "53"
                } else if (listMnc.contains("50")) {
                    "50"
                } else {
                    listMnc[0]
                }
            }
        }
    }

    fun getMyMapMidFromUrl(myMapUrl: String?): String {
        if (TextUtils.isEmpty(myMapUrl)) {
            return ""
        }
        var mid = ""
        try {
            val myMapUrlTrimmed = myMapUrl!!.trim()
            // A trimmed 33-character string is returned as the mid unchanged.
            if (myMapUrlTrimmed.length == 33) {
                mid = myMapUrlTrimmed
            } else {
                val uri = URI(myMapUrlTrimmed)
                val query = uri.query
                val queryList = query.split("&")
                queryList.forEach {
                    val kv = it.split("=")
                    if (kv[0] == "mid") {
                        // A later "mid" pair overwrites an earlier one; a URL with no query ends
                        // in the catch and yields "".
                        mid = kv[1]
                    }
                }
            }
        } catch (e: Exception) {
        }
        return mid
    }
}
