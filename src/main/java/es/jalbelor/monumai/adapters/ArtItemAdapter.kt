/*
 * Binds each valid tag of a picture item into a card that shows its name, its percentage and a row
 * of style chips. The `detailed` flag chooses the mode. In compact mode, cards and chips do not
 * respond to taps. In detailed mode, a card opens ArtElementActivity with the item's own
 * description, or with the default description and image flagged as DEFAULT, or it is drawn flat
 * with no action when both texts are empty. In detailed mode, each style chip opens
 * ArtStyleActivity. Holders keep their parent ViewGroup so that addStyles can inflate chips
 * against it.
 */
package es.jalbelor.monumai.adapters

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.ArtElementActivity
import es.jalbelor.monumai.views.activities.ArtStyleActivity

/**
 * art tag RecyclerView adapter for a [PictureItem.ArtisticElement].
 */
class ArtItemAdapter(
    private val pictureItem: PictureItem,
    private val detailed: Boolean = false
) :
    RecyclerView.Adapter<ArtItemAdapter.ViewHolder>() {

    /**
     * The row is inflated without attaching, and the parent is kept in the holder for the chip
     * inflation done later in addStyles.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.art_tag_item, parent, false)
        return ViewHolder(view, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // validTags() is read again on every bind, and the position must index the same list that
        // getItemCount counts.
        val item = pictureItem.validTags()[position]
        Util.print("item $item")

        if (!detailed) {
            // For a tag with percentage 87, the label reads "<name> (87%)".
            holder.textView.text = "${item.name} (${item.percentage}%)"
            // In compact mode, chips are added without click handlers and are explicitly made
            // non-clickable.
            addStyles(item, holder, false)
            holder.textView.background =
                ContextCompat.getDrawable(holder.textView.context, R.color.colorPrimary)
            holder.view.findViewById<LinearLayout>(R.id.fragment_item_mainlayout)?.setBackgroundColor(
                Color.TRANSPARENT
            )
            // Click and focus are turned off so that compact cards do not react to taps.
            holder.view.findViewById<CardView>(R.id.cardView)?.isClickable = false
            holder.view.findViewById<CardView>(R.id.cardView)?.isFocusable = false
        } else {
            holder.textView.text = "${item.name} (${item.percentage}%)"
            holder.view.findViewById<LinearLayout>(R.id.fragment_item_mainlayout)?.setBackgroundColor(
                Color.TRANSPARENT
            )

            Util.print("item.description: ${item.description}")
            Util.print("item.defaultDescription: ${item.getDefaultDescription()}")

            // A recycled card may come from the flat third branch below, so its look is restored
            // first.
            holder.view.findViewById<CardView>(R.id.cardView)?.setCardBackgroundColor(
                ContextCompat.getColor(holder.view.context, R.color.cardview_light_background))
            // Restores the default elevation, which the flat branch below sets to 0.
            holder.view.findViewById<CardView>(R.id.cardView)?.cardElevation =
                holder.view.resources.getDimension(R.dimen.cardview_default_elevation)
            holder.textView.setBackgroundColor(ContextCompat.getColor(holder.textView.context, R.color.colorPrimary))
            holder.textView.setTextColor(Color.WHITE)

            // The item's own description wins; an empty one falls through to the default text, and
            // the flat look is used only if that is empty too.
            if (item.description.isNotEmpty()) {
                holder.view.findViewById<CardView>(R.id.cardView)?.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(holder.view.context, ArtElementActivity::class.java)
                        intent.putExtra(ArtElementActivity.TITLE, item.getTitle())
                        intent.putExtra(ArtElementActivity.IMAGE, item.image)
                        intent.putExtra(ArtElementActivity.DESCRIPTION, item.description)
                        holder.view.context.startActivity(intent)
                    }
                }
            } else if (item.getDefaultDescription().isNotEmpty()) {
                // These are set back to true because the flat branch below sets them false on a
                // holder that may be reused for this item.
                holder.view.findViewById<CardView>(R.id.cardView)?.isClickable = true
                holder.view.findViewById<CardView>(R.id.cardView)?.isFocusable = true

                holder.view.findViewById<CardView>(R.id.cardView)?.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(holder.view.context, ArtElementActivity::class.java)
                        intent.putExtra(ArtElementActivity.TITLE, item.getTitle())
                        intent.putExtra(ArtElementActivity.IMAGE, item.getDefaultImage())
                        intent.putExtra(ArtElementActivity.DESCRIPTION, item.getDefaultDescription())
                        // DEFAULT tells the element screen that the title, image and text come
                        // from the fallback rather than from the item itself.
                        intent.putExtra(ArtElementActivity.DEFAULT, true)
                        holder.view.context.startActivity(intent)
                    }
                }
            } else {
                // With neither description present, the card loses its background, elevation and
                // white-on-primary label, and it takes no clicks.
                holder.view.findViewById<CardView>(R.id.cardView)
                    ?.setCardBackgroundColor(Color.TRANSPARENT)
                holder.view.findViewById<CardView>(R.id.cardView)?.cardElevation = 0f
                holder.textView.setBackgroundColor(Color.TRANSPARENT)
                holder.textView.setTextColor(Color.BLACK)

                holder.view.findViewById<CardView>(R.id.cardView)?.isClickable = false
                holder.view.findViewById<CardView>(R.id.cardView)?.isFocusable = false
            }

            // In detailed mode, chips are clickable whichever of the three card branches was
            // taken.
            addStyles(item, holder, true)
        }
    }

    /**
     * Inflates one chip per style of the item into art_linear_layout. The chips of an earlier
     * binding are removed first, so a recycled holder shows only this item's styles.
     */
    private fun addStyles(
        item: PictureItem.ArtisticElement,
        holder: ViewHolder,
        isClickable: Boolean
    ) {
        holder.view.findViewById<LinearLayout>(R.id.art_linear_layout).removeAllViews()
        for (style in item.styles) {
            // Each chip is inflated against the holder's parent with attach set to false, then
            // appended to art_linear_layout at the end of the loop.
            val artElem = LayoutInflater.from(holder.view.context)
                .inflate(R.layout.art_elem, holder.parent, false)
            val cardView: CardView? = artElem.findViewById(R.id.cardView)
            val artTextView: TextView? = artElem.findViewById(R.id.art_text_view)

            cardView?.setCardBackgroundColor(
                ContextCompat.getColor(
                    cardView.context,
                    R.color.colorAccent
                )
            )
            // The chip shows the short name, while the style screen receives the full style.name
            // and the description resolved with the view's context.
            artTextView?.text = style.getShortName()

            if (isClickable) {
                cardView?.setOnClickListener {
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(holder.view.context, ArtStyleActivity::class.java)
                        intent.putExtra(ArtStyleActivity.ARG_NAME, style.name)
                        intent.putExtra(
                            ArtStyleActivity.ARG_CONTENTS,
                            style.getArtDescription(holder.view.context)
                        )
                        // Links and link names are passed as empty lists, so the style screen
                        // receives only a name and contents.
                        intent.putExtra(ArtStyleActivity.ARG_LINKS, java.util.ArrayList<String>())
                        intent.putExtra(
                            ArtStyleActivity.ARG_LINK_NAMES,
                            java.util.ArrayList<String>()
                        )
                        holder.view.context.startActivity(intent)
                    }
                }
            } else {
                cardView?.isClickable = false
                cardView?.isFocusable = false
            }

            holder.view.findViewById<LinearLayout>(R.id.art_linear_layout)
                .addView(artElem)
        }
    }

    /**
     * Uses the same validTags() list that onBindViewHolder indexes.
     */
    override fun getItemCount(): Int = pictureItem.validTags().count()

    /**
     * Keeps the parent passed to onCreateViewHolder, and looks up the label view once per holder
     * rather than on every bind.
     */
    inner class ViewHolder(val view: View, val parent: ViewGroup) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.text_view)

        override fun toString(): String {
            return super.toString() + " '" + textView.text + "'"
        }
    }

}
