/*
 * Enumerates tile sources, each with its zoom limit, attribution text and own URL builder.
 */
package de.mivano.mpd.ui.karte

// Kachelquelle. Beide auf Slippy-Tile-Schema z/x/y.
enum class KachelEbene( val maxZoom: Int, val quelle: String )
{
    STANDARD( maxZoom = 19, quelle = "© OpenStreetMap" )
    {
        override fun url( z: Int, x: Int, y: Int ): String
        = "https://tile.openstreetmap.org/$z/$x/$y.png"
    },

    TOPO( maxZoom = 17, quelle = "© OpenTopoMap" )
    {
        // a/b/c wählen den Server, z/x/y die Kachelkoordinaten.
        override fun url( z: Int, x: Int, y: Int ): String
        {
            // The sum (x + y) % 3 spreads tiles over three subdomains, e.g. x=5, y=7 gives 12 % 3
            // = 0, server a.
            val sub = "abc"[ (x + y) % 3 ]
            return "https://$sub.tile.opentopomap.org/$z/$x/$y.png"
        }
    };

    abstract fun url( z: Int, x: Int, y: Int ): String
}
