/*
 * Plain holder of four certificate strings, without the @Serializable annotation that the other
 * two classes carry.
 */
package de.mivano.mpd.api

data class CertInfo(val sha256: String, val fingerprintDisplay: String, val subject: String, val validUntil: String)
