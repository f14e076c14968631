/*
 * Groups pictures under a title; its string form is the title alone.
 */
package es.jalbelor.monumai.models

data class PictureCategoryItem(val title: String,
                               val pictures: List<PictureItem>) {

    override fun toString(): String {
        return title
    }

    /**
     * Title and pictures both decide equality, with lists compared element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) { return true }
        if (other !is PictureCategoryItem) { return false }

        if (title != other.title) { return false }
        if (pictures != other.pictures) { return false }

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + pictures.hashCode()
        return result
    }
}
