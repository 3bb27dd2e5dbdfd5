package de.mivano.mpd.util

import java.security.MessageDigest
import java.util.HexFormat

/** SHA-256 von [data] als Hex-Text, klein- oder großgeschrieben. */
fun sha256Hex(data: ByteArray, lowercase: Boolean): String {
    val hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data))
    return if (lowercase) hex else hex.uppercase()
}
