/*
 * Shows each PictureCategoryItem as a row whose gallery cards are filled, in order, with the
 * category's pictures. Cards with no picture left are hidden. Tapping a card opens
 * PhotoPreviewActivity for that picture, and the "view all" button opens MonumaisActivity with
 * every picture of the category. Tapping the row itself hands the category to the listener. The
 * shared click listener finds the item through the view tag, which onBindViewHolder sets on every
 * bind.
 */
package es.jalbelor.monumai.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import es.jalbelor.monumai.R
import es.jalbelor.monumai.convenience.children
import es.jalbelor.monumai.models.PictureCategoryItem
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.MonumaisActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity
import es.jalbelor.monumai.views.fragments.HomeFragment

import java.util.ArrayList
import java.util.Locale

/**
 * [RecyclerView.Adapter] that can display a [PictureCategoryItem] and makes a call to the
 * specified [HomeFragment.OnListFragmentInteractionListener].
 */
class HomeNewsItemAdapter(
    private val mValues: List<PictureCategoryItem>, private val mListener: HomeFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<HomeNewsItemAdapter.ViewHolder>() {

    /**
     * One listener instance serves every row, because it reads the bound item from the clicked
     * view's tag instead of capturing it.
     */
    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { v ->
            val item = v.tag as PictureCategoryItem

            // With a null listener, row taps do nothing.
            mListener?.onListFragmentInteraction(item)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_news_home, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]
        // A single iterator is consumed across the cards, so the n-th CardView shows the n-th
        // picture; with 2 pictures and 4 cards, the first two are shown and the last two are set
        // to GONE.
        val imageIterator = item.pictures.iterator()

        // The listener is replaced on every bind, so a recycled holder opens the current category
        // rather than an earlier one.
        holder.viewAll.setOnClickListener {
            ViewUtils.preventDoubleAction {
                val intent = Intent(holder.itemView.context, MonumaisActivity::class.java)
                // The list is copied into an ArrayList so it matches the Serializable overload of
                // putExtra.
                intent.putExtra("items", ArrayList(item.pictures))
                holder.itemView.context.startActivity(intent)
            }
        }

        for (cardView in holder.imageGalleryLinearLayout.children) {
            // Non-card children are skipped without consuming a picture.
            if (cardView !is CardView) {
                continue
            }

            // Cards without a picture left to show are hidden; a recycled holder shows again the
            // cards it hid for an earlier category.
            if (!imageIterator.hasNext()) {
                cardView.visibility = View.GONE
                continue
            }
            cardView.visibility = View.VISIBLE

            val pictureItem = imageIterator.next()
            val context = holder.itemView.context

            // Each card's lambda captures its own pictureItem, so taps open the picture shown on
            // that card.
            cardView.setOnClickListener {
                ViewUtils.preventDoubleAction {
                    val intent = Intent(context, PhotoPreviewActivity::class.java)
                    intent.putExtra("item", pictureItem)
                    intent.putExtra("isDetailed", true)

                    ContextCompat.startActivity(context, intent, null)
                }
            }

            for (child in cardView.children) {

                if (child is ImageView) {
                    // The thumbnail is preferred; the full image path is used only when the
                    // thumbnail path is empty.
                    if (pictureItem.inputThumbnailPath.isNotEmpty()) {
                        Picasso.get().load(pictureItem.inputThumbnailPath).into(child)
                    } else {
                        Picasso.get().load(pictureItem.inputImagePath).into(child)
                    }
                }

                // Only a ConstraintLayout child whose child at index 1 is a TextView receives the
                // caption; any other child, including the ImageView, stops here.
                val textView = (child as? ConstraintLayout)?.getChildAt(1) as? TextView
                    ?: continue

                // Tag names from all representative tags are gathered; toSortedSet later drops
                // duplicates and orders them.
                val tags = mutableListOf<String>()

                pictureItem.representativeTags().forEach {
                    tags.addAll(it.stylesNamesArray())
                }


                // A null username adds nothing; otherwise a new line with the lowercased name
                // follows, e.g. "Ana" becomes "\n@ana".
                val usernameText = pictureItem.username?.let { username ->
                    "\n@${username.lowercase(Locale.getDefault())}"
                } ?: ""

                textView.text = tags.toSortedSet().joinToString(" ") + usernameText
            }
        }

        // The tag must be set here for mOnClickListener to find the item.
        with(holder.view) {
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val imageGalleryLinearLayout: LinearLayout = view.findViewById(R.id.imageGallery)
        val viewAll: AppCompatButton = view.findViewById(R.id.view_all)

    }
}
