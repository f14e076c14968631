/*
 * Binds each News entry to a row showing an image or the logo, the title, the formatted date and
 * an HTML intro. The separator is hidden on the entry equal to the last. Every view is looked up
 * with findViewById on each bind, because the holder caches nothing. Tapping a row passes its News
 * to the listener.
 */
package es.jalbelor.monumai.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.views.activities.OnListFragmentInteractionListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * [RecyclerView.Adapter] that can display a [News] and makes a call to the
 * specified [OnListFragmentInteractionListener].
 */
class NewsAdapter(
    private val news: List<News>,
    private val mListener: OnListFragmentInteractionListener?
) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    /**
     * One formatter is created at construction and reused for every row, with day, abbreviated
     * month and year in the default locale.
     */
    private val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_news, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val newsItem = news[position]

        Util.print("newsItem: $newsItem")

        // With a null listener, taps are ignored.
        holder.view.setOnClickListener {
            mListener?.onListFragmentInteraction(newsItem)
        }

        // The scale type is set in both branches because holders are reused. When there is no
        // thumbnail, a load still pending for the holder's earlier item is cancelled and the logo
        // is shown instead of that item's picture.
        if (!newsItem.thumbnail.isNullOrEmpty()) {

            val image = holder.view.findViewById<AppCompatImageView?>(R.id.newsImage)

            image?.scaleType = ImageView.ScaleType.CENTER_CROP

            // The logo shows while the image loads and also replaces it if loading fails.
            Picasso.get().load(newsItem.thumbnail).placeholder(R.drawable.monumai_logo)
                .error(
                    R.drawable.monumai_logo
                ).into(holder.view.findViewById<AppCompatImageView>(R.id.newsImage))
        } else {
            val image = holder.view.findViewById<AppCompatImageView?>(R.id.newsImage)
            image?.scaleType = ImageView.ScaleType.CENTER_INSIDE
            image?.let { Picasso.get().cancelRequest(it) }
            image?.setImageResource(R.drawable.monumai_logo)
        }

        val titleTextView = holder.view.findViewById<TextView>(R.id.newsTitle)
        titleTextView?.text = newsItem.title

        val dateTextView = holder.view.findViewById<TextView>(R.id.newsDate)
        // The timestamp is treated as seconds and turned into milliseconds; e.g. 86_400 becomes
        // 86_400_000 ms, one day after the epoch, formatted in the default time zone.
        dateTextView?.text = formatter.format(Date(newsItem.timestamp * 1_000))

        // Only the literal opening "<b>" string is stripped before parsing; legacy mode parses the
        // rest.
        var intro = HtmlCompat.fromHtml(
            newsItem.intro.replace("<b>", ""), HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // Fall back to the full content when the intro has no visible text
        if (intro.toString().replace("\n", "").isEmpty() || intro.isEmpty()) {
            // The content is used as it is, even if it is empty too.
            intro = HtmlCompat.fromHtml(newsItem.content, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        val introTextView = holder.view.findViewById<TextView>(R.id.newsIntro)
        introTextView?.text = intro

        // The comparison uses equals, so any entry equal to the last one also loses its separator;
        // the else branch restores it on recycled holders.
        if (news.last() == newsItem) {
            holder.view.findViewById<View?>(R.id.newsSeparator)?.visibility = View.GONE
        } else {
            holder.view.findViewById<View?>(R.id.newsSeparator)?.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int = news.size

    /**
     * The holder keeps only the root view, so each bind looks up its children again.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
