/*
 * Tests three util helpers: taking the mid from a My Maps URL or a bare id, choosing the operator
 * from the cell list, and the bandwidth text.
 */
package jp.valberen.kmlsekaicamera

import android.telephony.CellInfo
import jp.valberen.kmlsekaicamera.util.Utils
import jp.valberen.kmlsekaicamera.util.bandwidthStr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private fun cell(mnc: String, registered: Boolean = true, earfcn: Int = 0, bandwidth: Int = CellInfo.UNAVAILABLE) =
        CellInfoLteBuilder.newBuilder().setRegistered(registered).setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setMcc("440").setMnc(mnc).setEarfcn(earfcn).setBandwidth(bandwidth).build()
        ).build()

    @Test
    fun myMapMidFromUrl() {
        val mid = "1KmlSekaiCameraSampleMapCellSites"
        assertEquals(mid, Utils.getMyMapMidFromUrl("https://www.google.com/maps/d/viewer?ll=35.6,139.7&mid=$mid&z=12"))
        // A bare mid is accepted with its spaces trimmed, and a URL without a mid parameter gives
        // an empty result.
        assertEquals(mid, Utils.getMyMapMidFromUrl(" $mid "))
        assertEquals("", Utils.getMyMapMidFromUrl("https://www.google.com/maps/d/viewer"))
    }

    @Test
    fun activeMncOrder() {
        // The cases fix the preference order: 11 over 50 and 53, 53 over 50, 50 over 20, and 20
        // over 10. Unregistered cells are not considered, so a list of only such cells gives null.
        assertEquals("11", Utils.getActiveMnc(listOf(cell("50"), cell("53"), cell("11"))))
        assertEquals("53", Utils.getActiveMnc(listOf(cell("50"), cell("53"), cell("11", false))))
        assertEquals("50", Utils.getActiveMnc(listOf(cell("20"), cell("50"))))
        assertEquals("20", Utils.getActiveMnc(listOf(cell("20"), cell("10"))))
        assertNull(Utils.getActiveMnc(listOf(cell("11", false))))
    }

    @Test
    fun bandwidthFromEarfcnWhenCellGivesNone() {
        // Without a reported bandwidth, the text comes from the earfcn, and an earfcn the helper
        // does not map shows as -. A reported bandwidth, given in kHz, takes precedence.
        assertEquals("5MHz", cell("10", earfcn = 1575).bandwidthStr)
        assertEquals("-", cell("10", earfcn = 100).bandwidthStr)
        assertEquals("10MHz", cell("10", earfcn = 1575, bandwidth = 10000).bandwidthStr)
    }
}
