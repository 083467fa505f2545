package jp.valberen.kmlsekaicamera

/**
 * File-private and always null.
 */
private val ns: String? = null
