/*
 * Displays the news item held in ServiceManager.currentNews: its image, title, date, HTML intro
 * and HTML body with tappable links. If no item is set, it shows an error toast and closes. When
 * the item has an image, tapping it opens a full-screen StfalconImageViewer with a
 * MonumaiOverlayView whose close action dismisses the viewer. isDialogShown records whether the
 * viewer is open and is saved and restored across recreation, so the viewer reopens after the
 * activity is rebuilt.
 */
package es.jalbelor.monumai.views.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import es.jalbelor.monumai.R
import es.jalbelor.monumai.models.News
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.MonumaiOverlayView
import es.jalbelor.monumai.utils.Util

import kotlinx.android.synthetic.main.activity_news_item.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NewsItemActivity : AppCompatActivity() {
  //region ATTRIBUTES
  companion object {
    private const val KEY_IS_DIALOG_SHOWN = "IS_DIALOG_SHOWN"
  }

  /**
   * Formats as day, abbreviated month name in the device locale, and four-digit year.
   */
  private val formatter = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
  /**
   * Assigned only in openViewer; the overlay close handler and the image change listener read it,
   * and both run after that assignment.
   */
  private lateinit var viewer: StfalconImageViewer<String>
  private var isDialogShown: Boolean = false
  private var overlayView: MonumaiOverlayView? = null
//endregion

  //region ACTIVITY CYCLE
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_news_item)

    // Setup toolbar
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    supportActionBar?.title = getString(R.string.news_item)

    // Checked before renderNews, which casts currentNews to News without a null check.
    if (ServiceManager.currentNews == null) {
      Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
      finish()
      return
    }

    renderNews()
  }
//endregion

  //region BUTTONS & MENU
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      onBackPressed()
    }

    return super.onOptionsItemSelected(item)
  }
//endregion

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    isDialogShown = savedInstanceState.getBoolean(KEY_IS_DIALOG_SHOWN)

    // Because the flag is already true here, openViewer calls show(false), so the restored viewer
    // appears without its opening animation.
    if (isDialogShown) openViewer()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean(KEY_IS_DIALOG_SHOWN, isDialogShown)
    super.onSaveInstanceState(outState)
  }

  override fun onResume() {
    super.onResume()
    window?.navigationBarColor
  }

  private fun renderNews() {
    val news = ServiceManager.currentNews as News
    // With an image, the view is cropped to fill and made tappable. Without one, it is centered
    // inside with 16 dp padding on each side.
    if (!news.image.isNullOrEmpty()) {
      newsImage?.scaleType = ImageView.ScaleType.CENTER_CROP
      Picasso.get()
        .load(news.image)
        .placeholder(R.drawable.monumai_logo)
        .error(R.drawable.monumai_logo)
        .into(newsImage)
      newsImage?.setOnClickListener { openViewer() }
    } else {
      newsImage?.scaleType = ImageView.ScaleType.CENTER_INSIDE
      val padding = Util.dpToPx(this@NewsItemActivity, 16)
      newsImage?.setPadding(padding, padding, padding, padding)
    }

    newsTitle?.text = news.title
    // timestamp is treated as seconds and multiplied by 1000 for Date's milliseconds; for example,
    // 1600000000 becomes 1600000000000.
    newsDate?.text = formatter.format(Date(news.timestamp * 1000))

    val intro = HtmlCompat.fromHtml(news.intro, HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Newlines are removed before the emptiness test, so an intro whose HTML renders only to line
    // breaks, such as a lone br tag, hides the view instead of leaving blank space.
    val introTrimmed = intro.toString().replace("\n", "")
    if (intro.isNotEmpty() && introTrimmed.isNotEmpty())
      newsIntro?.text = intro
    else newsIntro?.visibility = View.GONE

    newsContent?.text = HtmlCompat.fromHtml(news.content, HtmlCompat.FROM_HTML_MODE_LEGACY)
    // Without LinkMovementMethod, links in the rendered HTML would not respond to taps.
    newsContent?.movementMethod = LinkMovementMethod.getInstance()
  }

  private fun openViewer() {
    setupOverlayView()

    // The viewer holds a single image, the current news image, and animates from newsImage.
    viewer = StfalconImageViewer.Builder<String>(this, arrayOf(ServiceManager.currentNews?.image),
      ImageLoader { imageView, url -> loadImage(imageView, url) }).withStartPosition(0)
      .withTransitionFrom(newsImage).withImageChangeListener {
        viewer.updateTransitionImage(newsImage)
        overlayView?.updateNoPosition()
      }.withOverlayView(overlayView).withDismissListener { isDialogShown = false }
      .show(!isDialogShown)

    // Set after show so it stays true while the viewer is open; the dismiss listener sets it back
    // to false.
    isDialogShown = true
  }

  private fun setupOverlayView() {
    // A new overlay is built each time the viewer opens.
    overlayView = MonumaiOverlayView(this);
    overlayView?.updateNoPosition();
    overlayView?.onCloseClick = {
      viewer.dismiss();
    }
  }

  private fun loadImage(imageView: ImageView?, url: String?) {
    Picasso.get()
      .load(url)
      .placeholder(R.drawable.monumai_logo)
      .error(R.drawable.monumai_logo)
      .into(imageView)
  }
}
