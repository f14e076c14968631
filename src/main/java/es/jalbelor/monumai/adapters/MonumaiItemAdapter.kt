/*
 * Shows PictureItems as fixed-height grid cells with their sorted style tags and an image. The
 * cell height is derived from the total width and column count given at construction. Taps pass
 * the PictureItem to the listener through the view tag. updateData swaps the whole list.
 */
package es.jalbelor.monumai.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.views.fragments.UserFragment

class MonumaiItemAdapter(
    private var myDataSet: List<PictureItem>,
    private val width: Int,
    private val cols: Int,
    private val mListener: UserFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MonumaiItemAdapter.ViewHolder>() {


    private val mOnClickListener: View.OnClickListener

    /**
     * The entire list is replaced and every row is rebound, with no item-level diff.
     */
    fun updateData(newDataSet: List<PictureItem>) {
        Util.print("updateData")
        myDataSet = newDataSet
        notifyDataSetChanged()
    }

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as PictureItem

            mListener?.onListFragmentInteraction(item)
        }
    }


    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val monumaiItem: View = view.findViewById<LinearLayout>(R.id.monumai_item)
        val textView: TextView = view.findViewById(R.id.monumai_text_view)
        val imageView: ImageView = view.findViewById<AppCompatImageView>(R.id.monumai_image_view)

        override fun toString(): String {
            return super.toString() + " '" + textView.text + "'"
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.monumai_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = myDataSet[position]
        // The cell width is one column's share minus a 24 dp margin, and the height is 1.5 times
        // that; e.g. width 1080, cols 3 and a 72 px margin give w 288 and h 432. cols must not be
        // zero.
        val w = (width / cols) - Util.dpToPx(holder.monumaiItem.context, 24)
        val h = (w * 1.5).toInt()

        // Only the height is forced; the width is left to the layout.
        holder.monumaiItem.layoutParams.height = h

        var tags = mutableListOf<String>()

        item.representativeTags().forEach {
            tags.addAll(it.stylesNamesArray())

            // The list is deduplicated and sorted after each tag's names are added, so the final
            // text has unique names in natural string order.
            tags = tags.toSet().sorted().toMutableList()
        }

        val tagsText = tags.joinToString(" ")

        holder.textView.text = tagsText

        // The thumbnail is preferred; the full image is loaded only when the thumbnail path is
        // empty.
        if (myDataSet[position].inputThumbnailPath.isNotEmpty()) {
            Picasso.get().load(myDataSet[position].inputThumbnailPath).into(holder.imageView)
        } else {
            Picasso.get().load(myDataSet[position].inputImagePath).into(holder.imageView)
        }

        // The tag lets the shared mOnClickListener recover this row's item.
        with(holder.view) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount() = myDataSet.size

}
