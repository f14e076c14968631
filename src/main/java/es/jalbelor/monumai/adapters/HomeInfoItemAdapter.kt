/*
 * Shows a list of InfoItem cards whose title, logo, description and colours all come from the
 * item, and passes taps to an optional listener. One click listener is built in init and shared by
 * every row. It learns which item was tapped from the view's tag, so binding must set the tag
 * together with the listener. The row at position 2 gets a wider end margin on its description
 * than every other row.
 */
package es.jalbelor.monumai.adapters

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.InfoItem
import es.jalbelor.monumai.views.fragments.HomeFragment

/**
 * [RecyclerView.Adapter] that can display a [InfoItem] and makes a call to the
 * specified [HomeFragment.OnInfoListFragmentInteractionListener].
 */
class HomeInfoItemAdapter(
    private val myDataset: List<InfoItem>,
    private val mListener: HomeFragment.OnInfoListFragmentInteractionListener?
) : RecyclerView.Adapter<HomeInfoItemAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    init {
        // Shared by all rows, this listener reads the tapped item from the tag set in
        // onBindViewHolder; with a null mListener, taps do nothing.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as InfoItem
            // Notify the listener that an item has been selected.
            mListener?.onListFragmentInteraction(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.info_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = myDataset[position]
        holder.textView.text = item.title
        holder.textView.setTextColor(item.textColor)
        holder.imageView.setImageResource(item.logoId)
        // The logo is tinted with the text colour unless that colour is exactly #777777. In that
        // case the tint is set to null, which also clears a tint left over from a recycled row.
        holder.imageView.imageTintList =
            if (item.textColor != Color.parseColor("#777777")) ColorStateList.valueOf(item.textColor) else null
        holder.backgroundView.setCardBackgroundColor(item.backgroundColor)
        holder.descriptionTextView.text = item.description
        holder.descriptionTextView.setTextColor(item.textColor)
        val layoutParams =
            holder.descriptionTextView.layoutParams as ConstraintLayout.LayoutParams
        // Converts dp to pixels with rounding. At density 2.0, 76 dp gives 76*2+0.5 = 152.5, so
        // 152 px; 135 dp at position 2 gives 270.5, so 270 px.
        val scale = holder.view.context.resources.displayMetrics.density
        if (position != 2)
            layoutParams.marginEnd = (76 * scale + 0.5f).toInt()
        else
            layoutParams.marginEnd = (135 * scale + 0.5f).toInt()
        // The params are assigned back so that the new margin takes effect on the view.
        holder.descriptionTextView.layoutParams = layoutParams

        with(holder.view) {
            // The tag carries the item to the shared listener and is replaced on each bind, so
            // recycled rows report their current item.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = myDataset.size

    /**
     * Looks up the four child views once, when the holder is created.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.info_text_view)
        val descriptionTextView: TextView = view.findViewById(R.id.info_description_text_view)
        val imageView: ImageView = view.findViewById(R.id.info_image_view)
        val backgroundView: CardView = view.findViewById(R.id.info_background_view)

        override fun toString(): String {
            return super.toString() + " '" + textView.text + "'"
        }
    }
}
