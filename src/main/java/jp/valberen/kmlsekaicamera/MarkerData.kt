/*
 * Holds one placemark ready for display, with its distance and angle.
 */
package jp.valberen.kmlsekaicamera

import android.graphics.Bitmap

data class MarkerData(val placemark: KmlParser.Placemark, val bitmap: Bitmap?, val distance: Int, val rad: Float)
