// Stand-in for Mapbox's geocoding (reverse and by name) and static map servers (served by StubServer, the app's server stand-in) for tests and the start command.
package stubs.server

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Polygon
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

object MapboxStandIn {

    /**
     * A GeocodingResponse as CarmenFeatures: for "lng,lat" the held places nearest first, for a text
     * the held places whose name or address contains it (ignoring case).
     */
    fun geocode(places: List<StubServer.Place>, query: String, limit: Int): Map<String, Any> {
        val point = query.split(',').mapNotNull { it.trim().toDoubleOrNull() }.takeIf { it.size == 2 }
        val found = if (point == null) {
            places.filter { it.name.contains(query.trim(), true) || it.address.contains(query.trim(), true) }
        } else places.sortedBy {
            val dx = (it.longitude - point[0]) * cos(point[1] * PI / 180)
            val dy = it.latitude - point[1]
            dx * dx + dy * dy
        }
        return mapOf("type" to "FeatureCollection", "query" to (point ?: query.trim().lowercase().split(' ')),
            "features" to found.take(limit).mapIndexed { i, p ->
                mapOf("id" to "poi.${i + 1}", "type" to "Feature", "place_type" to listOf("poi"), "relevance" to 1.0,
                    "properties" to mapOf("address" to p.address), "text" to p.name,
                    "place_name" to if (p.address.isEmpty()) p.name else "${p.name}, ${p.address}",
                    "center" to listOf(p.longitude, p.latitude),
                    "geometry" to mapOf("type" to "Point", "coordinates" to listOf(p.longitude, p.latitude)))
            },
            "attribution" to "stand-in")
    }

    /**
     * A PNG for /styles/v1/<owner>/<style>/static/[<overlay>/]<lng>,<lat>,<zoom>[,...]|auto/<w>x<h>[@2x]:
     * a plain street grid with a pin drawn at each marker of the overlay.
     */
    fun staticMap(segments: List<String>): ByteArray {
        val rest = segments.drop(segments.indexOf("static") + 1)
        val size = Regex("(\\d+)x(\\d+)(@2x)?").matchEntire(rest.last()) ?: throw IllegalArgumentException("size")
        val scale = if (size.groupValues[3].isEmpty()) 1 else 2
        val w = size.groupValues[1].toInt().coerceIn(1, 1280) * scale
        val h = size.groupValues[2].toInt().coerceIn(1, 1280) * scale
        val markers = Regex("\\((-?[\\d.]+),(-?[\\d.]+)\\)").findAll(if (rest.size > 2) rest[rest.size - 3] else "")
            .map { it.groupValues[1].toDouble() to it.groupValues[2].toDouble() }.toList()
        val camera = rest[rest.size - 2].split(',')
        val (cLng, cLat, zoom) = if (camera[0] == "auto") {
            listOf(markers.firstOrNull()?.first ?: 0.0, markers.firstOrNull()?.second ?: 0.0, 15.0)
        } else camera.take(3).map { it.toDouble() }
        // Web Mercator, 512-pixel tiles
        val world = 512 * 2.0.pow(zoom) * scale
        fun x(lng: Double) = (lng + 180) / 360 * world
        fun y(lat: Double) = (1 - ln(tan(lat * PI / 180) + 1 / cos(lat * PI / 180)) / PI) / 2 * world
        val left = x(cLng) - w / 2.0
        val top = y(cLat) - h / 2.0

        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = Color(236, 232, 224)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        g.stroke = BasicStroke(6f * scale)
        val step = 96 * scale
        for (i in -1..w / step + 1) (i * step - (left % step).toInt()).let { g.drawLine(it, 0, it, h) }
        for (i in -1..h / step + 1) (i * step - (top % step).toInt()).let { g.drawLine(0, it, w, it) }
        for ((lng, lat) in markers) {
            val px = (x(lng) - left).toInt()
            val py = (y(lat) - top).toInt()
            val r = 10 * scale
            g.color = Color(211, 47, 47)
            g.fillOval(px - r, py - 3 * r, 2 * r, 2 * r)
            g.fillPolygon(Polygon(intArrayOf(px - r * 8 / 10, px + r * 8 / 10, px), intArrayOf(py - 2 * r + r / 2, py - 2 * r + r / 2, py), 3))
            g.color = Color.WHITE
            g.fillOval(px - r / 3, py - 2 * r - r / 3, 2 * r / 3, 2 * r / 3)
        }
        g.dispose()
        return encode(image, "png")
    }

    /** A plain JPEG with coloured bands, different for each seed. */
    fun sample(seed: Int, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val hue = (seed * 0.137f) % 1f
        for (i in 0 until 8) {
            g.color = Color.getHSBColor(hue, 0.35f, 0.45f + i * 0.06f)
            g.fillRect(0, height * i / 8, width, height / 8 + 1)
        }
        g.color = Color.getHSBColor(hue, 0.5f, 0.3f)
        g.fillArc(width / 4, height / 3, width / 2, height, 0, 180)
        g.dispose()
        return encode(image, "jpg")
    }

    private fun encode(image: BufferedImage, format: String) =
        ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
}
