/*
 * Maps the server's picture-listing JSON onto the app's PictureItem model. Gson parses the JSON
 * into the nested Data, Link, Href and Proportion holders. Reading pictureItems then walks each
 * Data entry, turns every result into an ArtisticElement tag with its art styles, and copies the
 * link hrefs and location fields. Nothing is cached, so each read builds fresh objects from
 * whatever data holds at that moment.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import es.jalbelor.monumai.models.PictureItem

import java.util.ArrayList

class PictureRetrievalResult {
    @Expose
    @SerializedName("data")
    var data: List<Data>? = emptyList()

    /**
     * Produces one PictureItem per Data entry, in the same order. A null or empty data list yields
     * an empty list, never null.
     */
    val pictureItems: List<PictureItem>
        get() {
            val items = ArrayList<PictureItem>()
            data?.forEach {
                val pictureItem = PictureItem()
                // Each result entry becomes one tag. Missing nested values fall back to empty
                // strings, so the tags' text fields are never null.
                it.result?.forEach { itemResult ->
                    val artisticElement = PictureItem.ArtisticElement()
                    artisticElement.slug = itemResult.elementValue?.slug ?: ""
                    artisticElement.name = itemResult.elementValue?.name ?: ""
                    artisticElement.description = itemResult.elementValue?.description ?: ""
                    artisticElement.percentage = itemResult.percentage ?: ""
                    artisticElement.type = itemResult.elementValue?.type?.name ?: ""
                    artisticElement.image = itemResult.elementValue?.links?.image?.href ?: ""

                    // Style ids that getArtStyle cannot resolve come back null and are dropped, so
                    // a tag may hold fewer styles than the server listed.
                    itemResult.elementValue?.styles?.forEach { style ->
                        PictureItem.ArtStyle.getArtStyle(style.artStyleId)?.let { artisticElement.styles.add(it) }
                    }
                    pictureItem.tags.add(artisticElement)
                }
                // A missing _links object or a missing href leaves the path as an empty string
                // instead of null.
                pictureItem.inputImagePath = it._links?.input?.href ?: ""
                pictureItem.inputThumbnailPath = it._links?.inputThumbnail?.href ?: ""
                pictureItem.outputImagePath = it._links?.output?.href ?: ""
                pictureItem.outputThumbnailPath = it._links?.outputJson?.href ?: ""
                pictureItem.username = it.username
                // This stays at the Data default of -1 when the JSON omits id.
                pictureItem.serverIdentifier = it.serverIdentifier
                pictureItem.latitude = it.latitude
                pictureItem.longitude = it.longitude
                pictureItem.place = it.place
                items.add(pictureItem)
            }
            return items
        }

    /**
     * One picture record as sent by the server. Fields the JSON omits keep the initial values
     * declared here.
     */
    class Data {
        @Expose
        @SerializedName("id")
        var serverIdentifier: Int = -1

        @Expose
        @SerializedName("username")
        var username: String? = null

        @Expose
        @SerializedName("latitude")
        var latitude: Double? = null

        @Expose
        @SerializedName("longitude")
        var longitude: Double? = null

        @Expose
        @SerializedName("place")
        var place: String? = null

        @Expose
        @SerializedName("_links")
        var _links: Link? = null

        @Expose
        @SerializedName("result")
        var result: List<PictureItemResult>? = emptyList()

        @Expose
        @SerializedName("proportions")
        var proportions: List<Proportion>? = emptyList()
    }

    class Link {
        @Expose
        @SerializedName("input")
        var input: Href? = null

        @Expose
        @SerializedName("input_thumbnail")
        var inputThumbnail: Href? = null

        @Expose
        @SerializedName("output")
        var output: Href? = null

        @Expose
        @SerializedName("output_json")
        var outputJson: Href? = null
    }

    class Href {
        @Expose
        @SerializedName("href")
        var href: String? = null
    }

    class Proportion {
        @Expose
        @SerializedName("id")
        var id: Int? = null

        @Expose
        @SerializedName("image_id")
        var imageId: Int? = null

        @Expose
        @SerializedName("aspect_ratio")
        var aspectRatioId: Int? = null

        @Expose
        @SerializedName("width")
        var width: Int? = null

        @Expose
        @SerializedName("height")
        var height: Int? = null

        @Expose
        @SerializedName("x")
        var x: Int? = null

        @Expose
        @SerializedName("y")
        var y: Int? = null
    }
}
