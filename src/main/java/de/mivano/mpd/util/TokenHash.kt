package de.mivano.mpd.util

/** Schlüssel, unter dem ein Link-Token gemerkt wird: SHA-256 des Tokens als kleingeschriebener Hex-Text, wie der Server `token_hash` bildet. */
fun tokenHash(token: String): String = sha256Hex(token.toByteArray(), true)
