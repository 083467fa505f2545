package jp.valberen.kmlsekaicamera.util

/**
 * Exception that carries only a message; no cause is attached.
 */
class MyException(s: String) : Exception(s)
