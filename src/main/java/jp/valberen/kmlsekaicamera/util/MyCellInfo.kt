/*
 * Adds read-only properties to CellInfo that read identity and signal values from LTE, NR and
 * WCDMA records, so callers need no type checks. Each getter tests the concrete record type, and
 * for NR also the API level, before reading the matching field. Unsupported cases return a
 * sentinel: an empty string for the code strings, and Integer.MAX_VALUE or Long.MAX_VALUE for
 * numbers. The two Str properties show those sentinels as "-".
 */
package jp.valberen.kmlsekaicamera.util

import android.os.Build
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import androidx.annotation.RequiresApi

/**
 * From Android P the string getter is read; on earlier levels the integer getter is converted with
 * toString, and mncString uses the same split.
 */
val CellInfo.mccString: String
    @RequiresApi(Build.VERSION_CODES.P)
    get() {
        var mcc = ""
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            if (this is CellInfoLte) {
                mcc = this.cellIdentity.mccString
            } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
                // CellInfoNr exposes its identity as the base CellIdentity type, so this cast is
                // needed to reach the NR fields; rsrp casts the NR signal strength for the same
                // reason.
                mcc = (this.cellIdentity as CellIdentityNr).mccString
            } else if (this is CellInfoWcdma) {
                mcc = this.cellIdentity.mccString
            }
        } else {
            if (this is CellInfoLte) {
                mcc = this.cellIdentity.mcc.toString()
            } else if (this is CellInfoWcdma) {
                mcc = this.cellIdentity.mcc.toString()
            }
        }
        return mcc
    }

val CellInfo.mncString: String
    get() {
        var mnc = ""
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            if (this is CellInfoLte) {
                mnc = this.cellIdentity.mncString
            } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
                mnc = (this.cellIdentity as CellIdentityNr).mncString
            } else if (this is CellInfoWcdma) {
                mnc = this.cellIdentity.mncString
            }
        } else {
            if (this is CellInfoLte) {
                mnc = this.cellIdentity.mnc.toString()
            } else if (this is CellInfoWcdma) {
                mnc = this.cellIdentity.mnc.toString()
            }
        }
        return mnc
    }

/**
 * For WCDMA the LAC fills this slot.
 */
val CellInfo.tac: Int
    get() {
        var tac = Integer.MAX_VALUE
        if (this is CellInfoLte) {
            tac = this.cellIdentity.tac
        } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
            tac = (this.cellIdentity as CellIdentityNr).tac
        } else if (this is CellInfoWcdma) {
            tac = this.cellIdentity.lac
        }
        return tac
    }

/**
 * Typed Long because the NR nci getter returns a long; the LTE and WCDMA ids are widened.
 */
val CellInfo.ci: Long
    get() {
        var ci = Long.MAX_VALUE
        if (this is CellInfoLte) {
            ci = this.cellIdentity.ci.toLong()
        } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
            ci = (this.cellIdentity as CellIdentityNr).nci
        } else if (this is CellInfoWcdma) {
            ci = this.cellIdentity.cid.toLong()
        }
        return ci
    }

val CellInfo.pci: Int
    get() {
        var pci = Integer.MAX_VALUE
        if (this is CellInfoLte) {
            pci = this.cellIdentity.pci
        } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
            pci = (this.cellIdentity as CellIdentityNr).pci
        } else if (this is CellInfoWcdma) {
            // WCDMA has no PCI, so its primary scrambling code is returned in its place.
            pci = this.cellIdentity.psc
        }
        return pci
    }

/**
 * Gives the LTE bandwidth in kHz; any other record type gets Integer.MAX_VALUE.
 */
val CellInfo.bandwidth: Int
    get() {
        var bw = Integer.MAX_VALUE
        if (this is CellInfoLte) {
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                bw = this.cellIdentity.bandwidth
            }
            // Integer.MAX_VALUE here means either an API level below P or a cell that reported no
            // width. Both cases fall through to the EARFCN lookup, which maps only 1500 and 1575.
            if (bw != Integer.MAX_VALUE) {
                return bw
            }

            // 帯域幅が取得できない場合はEARFCNから求める
            val earfcn = this.cellIdentity.earfcn

            return when (earfcn) {
                1500 -> 20000
                1575 -> 5000
                else -> {
                    // Unknown!!
                    Integer.MAX_VALUE
                }
            }
        }
        return bw
    }

/**
 * Integer division by 1000 turns kHz into whole MHz, so 20000 shows as "20MHz" and an unknown
 * width shows "-".
 */
val CellInfo.bandwidthStr: String
    get() {
        return if (bandwidth != Integer.MAX_VALUE)
            (bandwidth / 1000).toString() + "MHz" else "-"
    }

/**
 * NR reports its CSI-based RSRP and WCDMA its dbm value.
 */
val CellInfo.rsrp: Int
    get() {
        var rsrp = Integer.MAX_VALUE
        if (this is CellInfoLte) {
            rsrp = this.cellSignalStrength.rsrp
        } else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && this is CellInfoNr) {
            rsrp = (this.cellSignalStrength as CellSignalStrengthNr).csiRsrp
        } else if (this is CellInfoWcdma) {
            rsrp = this.cellSignalStrength.dbm
        }
        return rsrp
    }

/**
 * Only LTE records carry a timing advance.
 */
val CellInfo.timingAdvance: Int
    get() {
        @Suppress("PrivatePropertyName")
        val TIMING_ADVANCE_UNDEFINED = Integer.MAX_VALUE
        var ta = TIMING_ADVANCE_UNDEFINED
        if (this is CellInfoLte) {
            ta = this.cellSignalStrength.timingAdvance
        }
        return ta
    }

val CellInfo.timingAdvanceStr: String
    get() {
        return if (timingAdvance != Int.MAX_VALUE)
            timingAdvance.toString() else "-"
}
