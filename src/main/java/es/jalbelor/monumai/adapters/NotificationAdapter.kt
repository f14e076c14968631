/*
 * Binds a list of Notification records to rows inflated from the notification layout, showing a
 * day-month date, the title, an unread dot and a separator line. Clicking a row passes that row's
 * notification to the optional listener. Row views are recycled, so every bind sets the dot and
 * separator visibility in both directions.
 */
package es.jalbelor.monumai.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.Notification
import es.jalbelor.monumai.views.activities.OnListFragmentInteractionListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationAdapter(private val notifications: List<Notification>,
                          private val mListener: OnListFragmentInteractionListener?)
    : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * One formatter is shared by all binds and gives day and short month name in the device
     * locale, such as "05 Mar".
     */
    private val formatter = SimpleDateFormat("dd MMM",Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): NotificationAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.notification, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notification = notifications[position]
        holder.view.findViewById<TextView>(R.id.notificationDate)?.apply {
            // Date expects milliseconds, so the timestamp is taken as seconds; for example, 86400
            // becomes 86400000 ms, one day after the epoch.
            text = formatter.format(Date(notification.timestamp * 1000))
        }
        holder.view.findViewById<TextView>(R.id.notificationTitle)?.apply {
            text = notification.title
        }
        with (holder.view) {
            setOnClickListener { mListener?.onListFragmentInteraction(notification) }
        }
        // Both branches are needed because a recycled row may still show the dot from an earlier
        // notification.
        if (notification.read) {
            holder.view.findViewById<CardView>(R.id.notificationDot)?.apply {
                visibility = View.GONE
            }
        } else {
            holder.view.findViewById<CardView>(R.id.notificationDot)?.apply {
                visibility = View.VISIBLE
            }
        }
        // This compares by equality rather than by position, so any notification equal to the last
        // one also hides its separator.
        if (notifications.last() == notification) {
            holder.view.findViewById<View>(R.id.notificationSeparator)?.apply {
                visibility = View.GONE
            }
        } else {
            holder.view.findViewById<View>(R.id.notificationSeparator)?.apply {
                visibility = View.VISIBLE
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = notifications.size
}
