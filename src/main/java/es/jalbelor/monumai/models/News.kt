/*
 * Holds one news entry as read-only fields; image and thumbnail may be null, and toString lists
 * every field.
 */
package es.jalbelor.monumai.models

class News (val id: Int,
            val category: Int,
            val title: String,
            val slug: String,
            val intro: String,
            val content: String,
            val timestamp: Long,
            val image: String?,
            val thumbnail: String?) {

    override fun toString(): String {
        return "News(id=$id, category=$category, title='$title', slug='$slug', intro='$intro', content='$content', timestamp=$timestamp, image=$image, thumbnail=$thumbnail)"
    }
}
