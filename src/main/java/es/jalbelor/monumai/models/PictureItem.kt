/*
 * Holds one monument photo's record: server id, owner, coordinates, title, image and thumbnail
 * paths, and the artistic elements recognized in it, each with a percentage confidence. The tag
 * filters compare each element's percentage against two fixed thresholds, returning either the
 * strong matches or a single fallback. ArtisticElement turns a slug into a Spanish title,
 * description and drawable, and ArtStyle turns a numeric id into a style with names and a
 * raw-resource text. The companion's current field is one slot shared by every caller, and both
 * classes are Serializable.
 */
package es.jalbelor.monumai.models

import android.content.Context
import es.jalbelor.monumai.R
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.Date

class PictureItem: Serializable {
    companion object {
        /**
         * Shared process-wide through the companion; it is null until some caller assigns it, and
         * every reader sees whatever was assigned last.
         */
        var current: PictureItem? = null
        /**
         * Minimum confidence for an Artistic Element to be representative.
         */
        private const val minRepresentativeScore = 80
        /**
         * Minimum confidence for an Artistic Element to be valid.
         */
        private const val minValidScore = 40
    }

    /**
     * Identifier in the server. -1 if not present.
     */
    var serverIdentifier = -1
    var username: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var place: String? = null
    var title = ""
    private var imagePath = ""
    var inputImagePath = ""
    var outputImagePath = ""
    var inputThumbnailPath = ""
    var outputThumbnailPath = ""
    /**
     * Taken when the object is constructed; nothing in this class changes it afterwards.
     */
    private var creationDate = Date()
    var tags: MutableList<ArtisticElement> = ArrayList()
    var userFeedback = 1
    private var userStyleId: Int? = null

    /**
     * Art styles selected by the user.
     */
    var userStyleIds = emptyList<Int>()

    /**
     * Temporary coordinates.
     */
    var tmpLatitude: Double? = null
    var tmpLongitude: Double? = null

    /**
     * Only the title and the two image paths count, so items differing just in tags, coordinates
     * or server id are equal, and two freshly built items with all-empty defaults are equal too.
     */
    override fun equals(other: Any?): Boolean {
        return other is PictureItem && title == other.title &&
                inputImagePath == other.inputImagePath &&
                outputImagePath == other.outputImagePath
    }

    // Built from the same fields as equals, so equal items hash alike.
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + inputImagePath.hashCode()
        result = 31 * result + outputImagePath.hashCode()
        return result
    }

    /**
     * Tags above [minRepresentativeScore], or else the first valid tag above [minValidScore].
     */
    fun representativeTags(): List<ArtisticElement> {
        // Returning early skips both filters; the result is then empty.
        if (tags.isEmpty()) return emptyList()

        // The percentage is a String, so toInt() throws NumberFormatException on text like "85.5"
        // or "". The test is strictly greater: with tags 85 and 80, only 85 is kept.
        val trustedTags = tags.filter { artElem ->
            artElem.percentage.toInt() > minRepresentativeScore
        }.toMutableList()

        // If there is nothing then include the first valid tag
        if (trustedTags.isEmpty()) {
            // The fallback is the first valid tag in list order, not the highest. With tags 50, 70
            // and 30, none is above 80, so the result is [50].
            val firstValidTag = validTags().firstOrNull()
            firstValidTag?.let {
                if (it.percentage.toInt() > minValidScore) {
                    trustedTags.add(it)
                }
            }
        }

        // The result is empty when no tag is above minValidScore. It is a new list, so changing it
        // leaves tags untouched.
        return trustedTags
    }

    /**
     * This keeps list order and returns a new list; like representativeTags, it throws if any
     * percentage is not an integer string.
     */
    fun validTags() = tags.filter { artElem -> artElem.percentage.toInt() > minValidScore }

    /**
     * Each field defaults to an empty string, and percentage stays text until the outer filters
     * parse it.
     */
    class ArtisticElement : Serializable {
        var slug = ""
        var name = ""
        var description = ""
        var type = ""
        var percentage = ""
        var image = ""
        var styles: MutableList<ArtStyle> = ArrayList()

        /**
         * Short names of the styles, separated by spaces.
         */
        fun stylesNames() = styles.asSequence().map { it.getShortName() }.joinToString(" ")

        /**
         * This gives the same names as stylesNames, kept as separate entries; with no styles the
         * list is empty, and stylesNames returns "".
         */
        fun stylesNamesArray() = styles.asSequence().map { it.getShortName() }.toList()

        /**
         * The same fourteen slugs appear in getTitle, getDefaultDescription and getDefaultImage,
         * so a new slug must be added to all three. An unknown slug gives "" here and in
         * getDefaultDescription, and -1 from getDefaultImage, which is not a real resource id.
         */
        fun getTitle() = when (slug) {
            "ojo-de-buey" -> "Ojo de buey"
            "vano-adintelado" -> "Vano adintelado"
            "arco-apuntado" -> "Arco apuntado"
            "arco-lobulado" -> "Arco lobulado"
            "arco-herradura" -> "Arco de herradura"
            "fronton" -> "Frontón"
            "arco-trilobulado" -> "Arco trilobulado"
            "arco-medio-punto" -> "Arco de medio punto"
            "arco-conopial" -> "Arco conopial"
            "fronton-curvo" -> "Frontón curvo"
            "fronton-partido" -> "Frontón partido"
            "serliana" -> "Serliana"
            "dintel-adovelado" -> "Dintel adovelado"
            "columna-salomonica" -> "Columna salomónica"
            else -> ""
        }

        /**
         * Fallback description for every slug.
         */
        fun getDefaultDescription() = when (slug) {
            "ojo-de-buey" -> "Ventana circular u oval."
            "vano-adintelado" -> "La parte superior o de cierre de un vano, en línea recta y perpendicular a las jambas."
            "arco-apuntado" -> "Arco ojival o alancelado. Es de perfil alargado y se forma con dos centros, uniéndose en su clave en forma de punta. Propio de la arquitectura gótica."
            "arco-lobulado" -> "Formado por varios lóbulos yuxtapuestos."
            "arco-herradura" -> "Arco ultrasemicircular, que prolonga su curvatura por debajo del salmer o dovela en línea con su diámetro horizontal."
            "fronton" -> "Tímpano, remate triangular de una fachada, pórtico, vano."
            "arco-trilobulado" -> "Formado por tres lóbulos diferentes."
            "arco-medio-punto" -> "Arco semicircular o con forma de media circunferencia."
            "arco-conopial" -> "Arco en forma de llama o de quilla invertida, trazado con dos centros interiores y dos centros exteriores."
            "fronton-curvo" -> "Aquél que en lugar de la forma triangular presenta un arco de circunferencia cortado por una base horizontal."
            "fronton-partido" -> "Aquél cuyos lados ascendentes (rectilíneos o curvos) no se unen en el centro."
            "serliana" -> "Triple vano, compuesto por dos dinteles laterales y un hueco curvo central."
            "dintel-adovelado" -> "Cuando éste se decora con las dovelas o diferentes piezas que lo conforman en posición radial."
            "columna-salomonica" -> "Aquélla cuyo fuste es de desarrollo helicoidal, habitualmente con un desarrollo entre cinco y siete vueltas."
            else -> ""
        }

        /**
         * Defines the android resource for every type/slug.
         */
        fun getDefaultImage() = when (slug) {
            "ojo-de-buey" -> R.drawable.ojo_de_buey
            "vano-adintelado" -> R.drawable.vano_adintelado
            "arco-apuntado" -> R.drawable.arco_apuntado
            "arco-lobulado" -> R.drawable.arco_lobulado
            "arco-herradura" -> R.drawable.arco_herradura
            "fronton" -> R.drawable.fronton
            "arco-trilobulado" -> R.drawable.arco_trilobulado
            "arco-medio-punto" -> R.drawable.arco_medio_punto
            "arco-conopial" -> R.drawable.arco_conopial
            "fronton-curvo" -> R.drawable.fronton_curvo
            "fronton-partido" -> R.drawable.fronton_partido
            "serliana" -> R.drawable.serliana
            "dintel-adovelado" -> R.drawable.dintel_adovelado
            "columna-salomonica" -> R.drawable.columna_salomonica
            else -> -1
        }

        /**
         * The full description text is part of this string, so log lines with it can be long.
         */
        override fun toString(): String {
            return "ArtisticElement(slug='$slug', name='$name', description='$description', type='$type', percentage='$percentage', image='$image', styles=$styles)"
        }
    }

    /**
     * Ids come from the explicit table in getArtStyle, not from ordinal, so reordering these
     * constants leaves id 1 as MUSULMAN.
     */
    enum class ArtStyle: Serializable {
        MUSULMAN,
        GOTICO,
        RENACENTISTA,
        BARROCO,
        MUDEJAR,
        NEOCLASICO;

        /**
         * This is the long display form; getShortName gives the bare adjective that stylesNames
         * joins with spaces.
         */
        fun getName() = when(this) {
            MUSULMAN -> "Arte hispanomusulmán"
            GOTICO -> "Arte gótico"
            RENACENTISTA -> "Arte renacentista"
            BARROCO -> "Arte barroco"
            MUDEJAR -> "Arte mudéjar"
            NEOCLASICO -> "Arte neoclásico"
        }

        fun getShortName() = when(this) {
            MUSULMAN -> "hispanomusulmán"
            GOTICO -> "gótico"
            RENACENTISTA -> "renacentista"
            BARROCO -> "barroco"
            MUDEJAR -> "mudéjar"
            NEOCLASICO -> "neoclásico"
        }

        /**
         * Each call opens this style's raw text resource again and decodes it as UTF-8; nothing is
         * cached.
         */
        fun getArtDescription(context: Context): CharSequence {
            val resId = when(this) {
                MUSULMAN -> R.raw.hispanomusulman
                GOTICO -> R.raw.gotico
                RENACENTISTA -> R.raw.renacentista
                BARROCO -> R.raw.barroco
                MUDEJAR -> R.raw.mudejar
                NEOCLASICO -> R.raw.neoclasico
            }
            return IOUtils.toCharSequence(context.resources.openRawResource(resId), StandardCharsets.UTF_8)
        }

        companion object {
            /**
             * Only ids 1 to 6 map to a style; 0, 7 or negative ids give null, so callers must
             * handle null.
             */
            fun getArtStyle(styleId: Int) = when(styleId) {
                1 -> MUSULMAN
                2 -> GOTICO
                3 -> RENACENTISTA
                4 -> BARROCO
                5 -> MUDEJAR
                6 -> NEOCLASICO
                else -> null
            }
        }
    }

    /**
     * Unlike equals, this also prints the private imagePath, creationDate and userStyleId, along
     * with every tag.
     */
    override fun toString(): String {
        return "PictureItem(serverIdentifier=$serverIdentifier, username=$username, latitude=$latitude, longitude=$longitude, place=$place, title='$title', imagePath='$imagePath', inputImagePath='$inputImagePath', outputImagePath='$outputImagePath', inputThumbnailPath='$inputThumbnailPath', outputThumbnailPath='$outputThumbnailPath', creationDate=$creationDate, tags=$tags, userFeedback=$userFeedback, userStyleId=$userStyleId, userStyleIds=$userStyleIds)"
    }
}
