package es.jalbelor.monumai.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.views.fragments.UserFragment

import java.util.Locale

class NewsItemAdapter(
    private val myDataset: Array<PictureItem>,
    private val mListener: UserFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<NewsItemAdapter.ViewHolder>() {
    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder.
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.text)
        val imageView: ImageView = view.findViewById<AppCompatImageView>(R.id.image)

        override fun toString(): String {
            return super.toString() + " '" + textView.text + "'"
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): NewsItemAdapter.ViewHolder {
        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.news_item, parent, false)

        return ViewHolder(adapterLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = myDataset[position]

        val styleNames = ArrayList<String>()
        for (representativeTag in item.representativeTags())
        {
            styleNames.addAll(representativeTag.stylesNamesArray())
        }
        // A null username adds nothing, so no empty second line appears.
        val username   = if (item.username != null) "\n@" + item.username!!.lowercase(Locale.getDefault()) else ""

        // Style names from every representative tag are merged, deduplicated and sorted, so tags
        // giving "Gothic", "Baroque" and "Gothic" show as "Baroque Gothic", plus "\n@name" on a
        // second line when there is a username.
        holder.textView.text = (styleNames.toSortedSet()).joinToString(" ")+username
        // The thumbnail is preferred; the full input image is loaded only when the thumbnail path
        // is empty.
        if (myDataset[position].inputThumbnailPath.isNotEmpty())
        {
            Picasso.get().load(myDataset[position].inputThumbnailPath).into(holder.imageView)
        } else {
            Picasso.get().load(myDataset[position].inputImagePath).into(holder.imageView)
        }
        with(holder.view) {
            // The row's tag carries its item so the single shared listener can recover it; the
            // cast in the listener depends on this.
            tag = item
            setOnClickListener(mOnClickListener)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataset.size

    /**
     * One listener is shared by all rows instead of creating one per bind.
     */
    private val mOnClickListener: View.OnClickListener
    init {
        mOnClickListener  = View.OnClickListener { v ->
            val item = v.tag as PictureItem
            mListener?.onListFragmentInteraction(item)
        }
    }
}
