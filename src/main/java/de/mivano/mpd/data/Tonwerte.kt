package de.mivano.mpd.data

/**
 * Tonwert-Mathematik – reine Funktionen, ohne Plattform-Abhängigkeit.
 *
 * Berechnet auf Kanalwerten (0..255). Die Regler reichen von -100 (ganz gedämpft: Schwarz bzw.
 * Grau) über 0 (Original) bis +100 (voll aufgedreht: Weiß bzw. gesättigte Farbe).
 */
object Tonwerte {

    /** Luminanz (ITU-BT.601) – ein Kanal-Wert 0..255. */
    fun grau(r: Int, g: Int, b: Int): Int = (299 * r + 587 * g + 114 * b) / 1000

    /** Mischt [deg] mit [img] (Deckkraft f im Bereich 0..2) und klemmt das Ergebnis auf 0..255. */
    fun mische(deg: Int, img: Int, f: Float): Int {
        // Linear blend. f=0 gives deg, f=1 gives img, and f=2 goes past img to 2*img-deg. Example:
        // deg=0, img=100, f=1.5 gives 150.
        val t = deg + f * (img - deg)
        // Clamps to 0..255. toInt truncates, so 127.9 becomes 127.
        return if (t <= 0f) 0 else if (t >= 255f) 255 else t.toInt()
    }

    /** Regler-Wert (-100..+100) → Deckkraft-Faktor (0..2): -100 → 0, 0 → 1, +100 → 2. */
    fun faktor(regler: Int): Float = 1f + regler / 100f

    /**
     * Setzt Helligkeit, Kontrast und Farbintensität auf ein ARGB-Pixel (0xAARRGGBB) an.
     * Kontrast zieht die Farbe von [mittel] (dem globalen Mittelwert) weg bzw. darauf zu.
     */
    fun pixel(argb: Int, helligkeit: Int, kontrast: Int, saettigung: Int, mittel: Int): Int {
        // ushr plus the mask keeps the alpha sign bit out of the channel.
        var r = (argb ushr 16) and 0xFF
        var g = (argb ushr 8) and 0xFF
        var b = argb and 0xFF
        if (helligkeit != 0) {
            // Blending toward 0 scales each channel. With -50, f=0.5 and 200 becomes 100. With
            // +100, f=2, 200 becomes 400 and clamps to 255, while a channel at 0 stays 0.
            val f = faktor(helligkeit); r = mische(0, r, f); g = mische(0, g, f); b = mische(0, b, f)
        }
        if (kontrast != 0) {
            // Runs on channels already changed by brightness, but mittel is the caller's value and
            // is not recomputed here.
            val f = faktor(kontrast); r = mische(mittel, r, f); g = mische(mittel, g, f); b = mische(mittel, b, f)
        }
        if (saettigung != 0) {
            // Luminance is taken after brightness and contrast. At -100 (f=0) all three channels
            // equal that grey.
            val f = faktor(saettigung); val l = grau(r, g, b)
            r = mische(l, r, f); g = mische(l, g, f); b = mische(l, b, f)
        }
        // Keeps only the alpha byte of the input (mask 0xFF000000) and ORs in the new channels.
        return (argb and 0xFFFFFF.inv()) or (r shl 16) or (g shl 8) or b
    }

    /** Graustufen-Pixel: Helligkeit anwenden, dann auf Luminanz reduzieren. */
    fun grauNachHelligkeit(argb: Int, helligkeit: Int): Int {
        val r = (argb ushr 16) and 0xFF
        val g = (argb ushr 8) and 0xFF
        val b = argb and 0xFF
        // A zero slider skips blending, so the result is plain luminance.
        if (helligkeit == 0) return grau(r, g, b)
        val f = faktor(helligkeit)
        return grau(mische(0, r, f), mische(0, g, f), mische(0, b, f))
    }

    /** Mittlere Luminanz aus Summe und Anzahl; bei leerem Samplesatz neutrales Grau (128). */
    fun mittelwert(summe: Long, anzahl: Long): Int =
        if (anzahl <= 0) 128 else (summe.toDouble() / anzahl + 0.5).toInt()
}
