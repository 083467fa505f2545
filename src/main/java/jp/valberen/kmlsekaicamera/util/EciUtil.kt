/*
 * Pulls ECI numbers out of free-text memos and formats them back, with each ECI being an eNB
 * number times 256 plus an LCID. getEciFromMemo tries four patterns in a fixed order and converts
 * only the first match, and getEnbLcid rebuilds enb-lcid text from a list.
 */
package jp.valberen.kmlsekaicamera.util

import kotlin.text.MatchResult
import kotlin.text.Regex

object EciUtil {

    private const val regEnb = "[0-9]{5,7}"       // enb
    private const val regLcid = "[0-9]{1,2}"      // lcid

    // 36454-24,27,29
    private val regexEnbStd = Regex("(${regEnb})-(${regLcid})(,${regLcid})+\\b")

    // 36454-10-11-10
    private val regexEnbAdt = Regex("(${regEnb})-(${regLcid})(-${regLcid})+\\b")

    // 36454 10-11-10
    private val regexEnbAgo = Regex("(${regEnb}) (${regLcid})(-${regLcid})*\\b")

    // 36454-24
    private val regexEnbStdOne = Regex("(${regEnb})-(${regLcid})\\b")

    /**
     * Drops the eNB digits and the one separator after them from the whole match, then splits the
     * rest on delimiter; "36454-24,27" gives 9332224 plus 24 and 27, so [9332248, 9332251], and
     * repeated LCIDs are kept.
     */
    private fun convEciArray(matchResult: MatchResult, delimiter: Char): MutableList<Long> {
        val enb256 = matchResult.groupValues[1].toLong() * 256
        val lcid = matchResult.groupValues[0].substring(matchResult.groupValues[1].length + 1)
        val lcids = lcid.split(delimiter)
        val list = mutableListOf<Long>()
        for (elm in lcids) {
            val tmp = if (elm.startsWith(delimiter)) elm.substring(1) else elm
            list.add(enb256 + tmp.toLong())
        }
        return list
    }

    fun getEciFromMemo(value: String): MutableList<Long> {
        val m1 = regexEnbStd.find(value)
        if (m1 != null) {
            return convEciArray(m1, ',')
        }
        val m2 = regexEnbAdt.find(value)
        if (m2 != null) {
            return convEciArray(m2, '-')
        }
        val m3 = regexEnbAgo.find(value)
        if (m3 != null) {
            return convEciArray(m3, '-')
        }
        // Tried last because its trailing \b also fits before a comma or dash, so if tried earlier
        // it would cut "36454-24,27" down to one ECI.
        val m4 = regexEnbStdOne.find(value)
        if (m4 != null) {
            return convEciArray(m4, ',')
        }
        return mutableListOf()
    }

    /**
     * Groups consecutive ECIs that share an eNB: [9332248, 9332251] gives "36454-24,27", and each
     * new eNB starts a space-separated group. An eNB that comes back after another one gets a
     * second group, and an empty list gives "".
     */
    fun getEnbLcid(eciList: List<Long>): String {
        var s = ""
        var lastEnb = -1L
        for (eci in eciList) {
            val enb = eci / 256L
            val lcid = eci % 256L
            if (s == "") {
                s += "$enb-$lcid"
            } else if (lastEnb != enb) {
                s += " $enb-$lcid"
            } else {
                s += ",$lcid"
            }
            lastEnb = enb
        }
        return s
    }
}
