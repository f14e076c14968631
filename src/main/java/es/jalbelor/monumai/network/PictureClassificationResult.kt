/*
 * Converts the server's answer to an uploaded picture into a PictureItem. Gson fills Data with the
 * detected elements, server id, username and the input and output image links. The pictureItem
 * property builds a new PictureItem on every read, adding one ArtisticElement per result entry in
 * server order, then copying the id, username and both image paths. Absent strings become empty,
 * and the id falls back to -1 when data is null.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import es.jalbelor.monumai.models.PictureItem

/**
 * Parses the result of a picture classification
 */
class PictureClassificationResult {
    @Expose
    @SerializedName("data")
    var data: Data? = null


    val pictureItem: PictureItem
        get() {
            val pictureItem = PictureItem()

            for (item in data?.result ?: listOf()) {
                // Each result entry yields exactly one ArtisticElement even when its element
                // object is missing, in which case slug, name and type are empty strings and the
                // percentage stays the server's string.
                val artistElement = PictureItem.ArtisticElement()

                // "element"
                artistElement.slug = item.elementValue?.slug ?: ""
                artistElement.name = item.elementValue?.name ?: ""

                // "percentage"
                artistElement.percentage = item.percentage ?: ""

                // "type"
                artistElement.type = item.elementValue?.type?.name ?: ""

                // "styles"
                for (style in item.elementValue?.styles ?: listOf()) {
                    // Ids for which getArtStyle returns null are skipped, so an element can end up
                    // with fewer styles than the server listed, or none.
                    val artStyle =
                        PictureItem.ArtStyle.getArtStyle(style.artStyleId)
                    if (artStyle != null) {
                        artistElement.styles.add(artStyle)
                    }
                }
                pictureItem.tags.add(artistElement)
            }

            // "id"
            pictureItem.serverIdentifier = data?.serverIdentifier ?: -1

            // "username"
            pictureItem.username = data?.username

            // "input"
            pictureItem.inputImagePath = data?._links?.input?.href ?: ""

            // "output"
            pictureItem.outputImagePath = data?._links?.output?.href ?: ""
            return pictureItem
        }

    class Data {
        @Expose
        @SerializedName("result")
        var result: List<PictureItemResult> = listOf()

        @Expose
        @SerializedName("_links")
        var _links: Link? = null

        /**
         * Defaults to -1, so a response without an id gives the same marker as a null data object.
         */
        @Expose
        @SerializedName("id")
        var serverIdentifier: Int = -1

        @Expose
        @SerializedName("username")
        var username: String = ""
    }

    class Link {
        @Expose
        @SerializedName("input")
        var input: Href? = null

        @Expose
        @SerializedName("output")
        var output: Href? = null

    }

    /**
     * This Href is separate from PictureRetrievalResult.Href, which the other result classes use.
     */
    class Href {
        @Expose
        @SerializedName("href")
        var href: String? = null
    }
}
