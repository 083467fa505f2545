/*
 * Holds one geographic point as latitude and longitude Double values.
 */
package jp.valberen.kmlsekaicamera.util

data class LatLng(val latitude: Double, val longitude: Double)
