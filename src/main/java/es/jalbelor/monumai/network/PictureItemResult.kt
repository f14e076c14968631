/*
 * Describes one detected element of a classification response as Gson parses it: a confidence
 * percentage kept as a string, plus the element's slug, name, description, type, linked images and
 * art style ids. PictureClassificationResult reads the slug, name, type name, percentage and style
 * ids from it. The description and links are parsed but not read there.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Parses a PictureItemResult elements.
 */
class PictureItemResult {
    @Expose
    @SerializedName("percentage")
    var percentage: String? = null

    @Expose
    @SerializedName("element")
    var elementValue: Element? = null

    class Element {

        @Expose
        @SerializedName("slug")
        var slug: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        @Expose
        @SerializedName("description")
        var description: String? = null

        @Expose
        @SerializedName("type")
        var type: ElementType? = null


        /**
         * Defaults to an empty list, so a response without the styles key gives no styles.
         */
        @Expose
        @SerializedName("styles")
        var styles: List<ArtStyleID> = listOf()

        @Expose
        @SerializedName("_links")
        var links: ElementLink? = null
    }

    class ElementType {
        @Expose
        @SerializedName("name")
        var name: String? = null
    }

    class ElementLink {
        @Expose
        @SerializedName("image")
        var image: PictureRetrievalResult.Href? = null

        @Expose
        @SerializedName("image_thumbnail")
        var imageThumbnail: PictureRetrievalResult.Href? = null
    }

    /**
     * Only the numeric id is kept; PictureClassificationResult resolves it to an ArtStyle and
     * drops ids that resolve to null.
     */
    class ArtStyleID {
        @Expose
        @SerializedName("id")
        var artStyleId: Int = 0
    }
}
