/*
 * Shows two lists, notifications and news, both fetched through ServiceManager. Each fetch's
 * callback shows or hides its own section and then sets its flag. Once both flags are set,
 * checkDataLoaded stops the refresh spinner and reveals either the content or the empty-state
 * view. Pull-to-refresh reruns both fetches with force true. Tapping a notification opens a
 * dialog, while tapping news stores it in ServiceManager.currentNews and opens NewsItemActivity,
 * which reads it from there.
 */
package es.jalbelor.monumai.views.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.NewsAdapter
import es.jalbelor.monumai.adapters.NotificationAdapter
import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.models.Notification
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils

import kotlinx.android.synthetic.main.activity_notification.*

class NewsActivity : AppCompatActivity(), OnListFragmentInteractionListener {
  //region ATTRIBUTES
  private var newsLoaded: Boolean = false
  // Each fetch callback sets its own flag and getData resets both; checkDataLoaded acts only when
  // both are true, so the two fetches may finish in either order.
  private var notificationsLoaded: Boolean = false
//endregion

  //region ACTIVITY CYCLE
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_notification)

    // Setup toolbar
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)

    // Get data
    getData(false)

    // Set swipe refresh listener
    dataSwipeRefresh.setOnRefreshListener { getData(true) }

    // Removes all of this app's notifications from the status bar when the screen is created.
    val mNotifyMgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    mNotifyMgr.cancelAll()
  }
//endregion

  //region DATA METHODS
  //region DATA MANAGEMENT
  private fun getData(force: Boolean) {
    // Both flags are cleared before either fetch starts, so the first callback to return cannot
    // finish the load while the other fetch is still pending.
    dataSwipeRefresh?.isRefreshing = true
    notificationsLoaded = false
    newsLoaded = false

    getNotificationsData(force)
    getNewsData(force)
  }

  private fun checkDataLoaded() {
    if (notificationsLoaded && newsLoaded) {
      dataSwipeRefresh?.isRefreshing = false

      // The empty view appears only when both lists are null or empty, whatever the fetch results
      // were; for example, a failed notifications fetch plus three news items still shows the
      // scroll view.
      if (ServiceManager.news.isNullOrEmpty() && ServiceManager.notifications.isNullOrEmpty())
        ViewUtils.animShowView(noNotifications)
      else ViewUtils.animShowView(nestedScrollView)
    }
  }

  private fun getNotificationsData(force: Boolean) {
    // On failure or an empty list, the title and list are hidden. Otherwise a new adapter is built
    // on each callback, so a forced refresh replaces the previous one. The flag is set on every
    // branch, so checkDataLoaded is reached either way.
    ServiceManager.getNotifications(force) { success ->
      if (success) {
        if (ServiceManager.notifications.isNullOrEmpty()) {
          notificationTitle?.visibility = View.GONE
          notificationList?.visibility = View.GONE
        } else {
          notificationTitle?.visibility = View.VISIBLE

          notificationList?.let {
            it.visibility = View.VISIBLE
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = NotificationAdapter(ServiceManager.notifications, this)
          }
        }
      } else {
        notificationTitle?.visibility = View.GONE
        notificationList?.visibility = View.GONE
      }

      notificationsLoaded = true
      checkDataLoaded()
    }
  }

  private fun getNewsData(force: Boolean) {
    // Mirrors getNotificationsData for the news section, passing this activity to NewsAdapter as
    // its click listener.
    ServiceManager.getNews(force) { success ->
      if (success) {
        if (ServiceManager.news.isNullOrEmpty()) {
          newsTitle?.visibility = View.GONE
          newsList?.visibility = View.GONE
        } else {
          newsTitle?.visibility = View.VISIBLE

          newsList?.let {
            it.visibility = View.VISIBLE
            it.setHasFixedSize(true)
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = NewsAdapter(ServiceManager.news, this)
          }
        }
      } else {
        newsTitle?.visibility = View.GONE
        newsList?.visibility = View.GONE
      }

      newsLoaded = true
      checkDataLoaded()
    }
  }

  private fun noData() {
    notificationList?.visibility = View.GONE
    newsList?.visibility = View.GONE
    noNotifications?.visibility = View.VISIBLE
  }
  //endregion

  //region BUTTONS & MENU
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The toolbar up arrow behaves like the back button.
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }

    return super.onOptionsItemSelected(item)
  }
//endregion
//endregion

  override fun onListFragmentInteraction(notification: Notification?) {
    val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
    builder.setTitle(notification?.title)
    builder.setMessage(notification?.description)
    // The More info button is added only for a non-empty link. Its handler opens the page and
    // dismisses the dialog one second later on the main looper.
    if (!notification?.link.isNullOrEmpty())
      builder.setPositiveButton(R.string.more_info) { dialog, _ ->
        Util.loadWebPage(this, notification?.link.toString())
        Handler(Looper.getMainLooper()).postDelayed({
          dialog.dismiss()
        }, 1000)
      }
    builder.setNeutralButton(R.string.close) { dialog, _ -> dialog.dismiss() }

    val dialog = builder.create()
    dialog.show()
  }

  override fun onListFragmentInteraction(news: News?) {
    // The selected item is passed through ServiceManager.currentNews rather than the Intent, and
    // NewsItemActivity finishes itself if it finds null there.
    ServiceManager.currentNews = news
    ViewUtils.preventDoubleAction {
      startActivity(Intent(this, NewsItemActivity::class.java))
    }
  }

}
