/*
 * Receives the blog-post list as Gson-parsed Data entries and converts them into News models on
 * demand. The news property is rebuilt on every read, walking data in order and copying each
 * entry's fields, with the two image URLs pulled from the nested _links object. A null data list
 * yields an empty result.
 */
package es.jalbelor.monumai.network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.utils.Util

/**
 * Result parser for retrieved news
 */
class NewsRetrievalResult {
    @Expose
    @SerializedName("data")
    var data: List<Data>? = listOf()


    val news: List<News>
        get() {
            // Logs each access, then maps entries one to one; toList returns a read-only copy, so
            // later changes to data do not alter a list already returned.
            Util.print("getNews")
            val contentList = mutableListOf<News>()
            for (news in data ?: listOf()) {
                // Either image URL is null when _links, the image object or its href is missing,
                // so News has to accept null there.
                contentList.add(
                    News(
                        news.id,
                        news.category,
                        news.title,
                        news.slug,
                        news.intro,
                        news.content,
                        news.timestamp,
                        news.newsLink?.image?.href,
                        news.newsLink?.imageThumbnail?.href
                    )
                )
            }
            return contentList.toList()
        }


    /**
     * Fields default to empty strings or zero, so an entry missing a key still yields a News;
     * published_at is read as a Long.
     */
    class Data {
        @Expose
        @SerializedName("id")
        var id: Int = 0

        @Expose
        @SerializedName("category_id")
        val category: Int = 0

        @Expose
        @SerializedName("title")
        val title: String = ""

        @Expose
        @SerializedName("slug")
        val slug: String = ""

        @Expose
        @SerializedName("intro")
        val intro: String = ""

        @Expose
        @SerializedName("content")
        val content: String = ""

        @Expose
        @SerializedName("published_at")
        val timestamp: Long = 0

        @Expose
        @SerializedName("_links")
        val newsLink: NewsLink? = null
    }

    /**
     * Reuses PictureRetrievalResult.Href for both the full image and the thumbnail link objects.
     */
    class NewsLink {
        @Expose
        @SerializedName("image")
        var image: PictureRetrievalResult.Href? = null

        @Expose
        @SerializedName("image_thumbnail")
        var imageThumbnail: PictureRetrievalResult.Href? = null
    }
}
