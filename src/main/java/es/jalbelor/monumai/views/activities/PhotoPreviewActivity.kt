/*
 * Shows one analysed photo with its two images, its detected art elements and its place, in one of
 * two modes picked by the "isDetailed" extra. In the non-detailed mode the user can set a place
 * and send feedback on the result. The place comes from a device fix or from cached coordinates,
 * is reverse-geocoded into nearby POIs, and the pick from the Mapbox autocomplete screen returns
 * through onActivityResult into pictureItem. In detailed mode the place is read-only and a
 * proportions screen and a one-time tutorial are offered. Sharing, deletion by the owner and a
 * fullscreen viewer that is reopened after recreation act on the same pictureItem.
 */
package es.jalbelor.monumai.views.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.lannoza.location.LocationProvider
import com.mapbox.api.geocoding.v5.GeocodingCriteria
import com.mapbox.api.geocoding.v5.MapboxGeocoding
import com.mapbox.core.constants.Constants
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.api.geocoding.v5.models.GeocodingResponse
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer

import es.jalbelor.monumai.BuildConfig
import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.ArtItemAdapter
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.LocationUtils
import es.jalbelor.monumai.utils.MonumaiOverlayView
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils

import java.util.Locale

import kotlinx.android.synthetic.main.activity_photo_preview.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ss.com.bannerslider.ImageLoadingService
import ss.com.bannerslider.Slider
import ss.com.bannerslider.adapters.SliderAdapter
import ss.com.bannerslider.viewholder.ImageSlideViewHolder

class PhotoPreviewActivity : AppCompatActivity() {

	companion object {
		/**
		 * Request code for the place picker; onActivityResult reads a place only when a result
		 * arrives with this code.
		 */
		private const val REQUEST_CODE_AUTOCOMPLETE = 100
		/**
		 * Bundle keys that let a recreated activity reopen the fullscreen viewer on the slide it
		 * was showing.
		 */
		private const val KEY_IS_DIALOG_SHOWN = "IS_DIALOG_SHOWN"
		private const val KEY_CURRENT_POSITION = "CURRENT_POSITION"
	}

	/**
	 * Set from the intent in onCreate and then edited in place by the location and feedback flows,
	 * so every later callback sees the same object.
	 */
	lateinit var pictureItem: PictureItem
	
	/**
	 * Set in onCreate and only compared against true or false afterwards, so it stays null only
	 * until then.
	 */
	private var isDetailed: Boolean? = null
	private var isCurrentUserItem: Boolean = false
	
	private var viewAdapter: RecyclerView.Adapter<*>? = null
	private var viewManager: RecyclerView.LayoutManager? = null

	/**
	 * Non-null only while a device fix is being awaited; every path that gets a fix, times out or
	 * stops sets it back to null.
	 */
	private var locationProvider: LocationProvider? = null
	/**
	 * True from the moment the viewer opens until its dismiss listener runs; saved with the
	 * instance state.
	 */
	private var isDialogShown = false

	private var overlayView: MonumaiOverlayView? = null
	/**
	 * Slide-ordered image URLs, output first, so a slide index is also a viewer index.
	 */
	private var imageList: ArrayList<String> = arrayListOf()
	private var viewer: StfalconImageViewer<String>? = null
	
	/**
	 * Keeps onResume from stacking a second tutorial while one is on screen.
	 */
	private var tutorialRunning: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Sets up the Mapbox singleton with the token; the geocoding and picker calls below read
		// it through Mapbox.getAccessToken() and fall back to the same string resource.
		Mapbox.getInstance(this, getString(R.string.mapbox_access_token))
		
		setContentView(R.layout.activity_photo_preview)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		// Registers the Picasso-backed loader that the slider uses to draw its slides; it runs
		// before the slider gets its adapter below.
		Slider.init(PicassoImageLoadingService())
		
		Fresco.initialize(this)

		// The cast throws if the "item" extra is missing or is not a PictureItem, so every caller
		// must supply it.
		pictureItem = intent.getSerializableExtra("item") as PictureItem
		isDetailed = intent.getBooleanExtra("isDetailed", false)
		isCurrentUserItem = intent.getBooleanExtra("isCurrentUserItem", false)
		
		Util.print("pictureItem: $pictureItem")

		// A fresh result gets the save button, which starts the feedback flow. A detailed item
		// gets the lab container and the proportions button instead.
		if (isDetailed == false) {
			save_monumai?.visibility = View.VISIBLE
			save_monumai?.setOnClickListener {
				showFeedbackDialog()
			}

			labContainer?.visibility = View.INVISIBLE
		} else {
			save_monumai?.visibility = View.GONE

			labContainer?.visibility = View.VISIBLE

			proportionsButton?.setOnClickListener {
				ViewUtils.preventDoubleAction {
					val intent = Intent(this, PhotoProportionsActivity::class.java)
					intent.putExtra("pictureItem", pictureItem)
					startActivity(intent)
				}
			}
		}
		
		// Non-detailed mode always gets an editable location row, whether or not a place is
		// already known. Detailed mode hides the row when there is no place. It shows the place as
		// a label when there is one, and the label leads to the map only when both coordinates
		// exist.
		if (pictureItem.place.isNullOrEmpty()) {
			if (isDetailed == false) {
				setUpLocation()
			} else {
				locationButtonContainer?.visibility = View.GONE
				locationDivider?.visibility = View.GONE
			}
		} else {
			if (isDetailed == false) {
				setUpLocation()
			} else {
				locationButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_location)
				locationButton?.text = pictureItem.place

				if (pictureItem.longitude != null && pictureItem.latitude != null) {
					locationButton?.setOnClickListener{
						// Hands the item to MapActivity through the static PictureItem.current
						// rather than through an intent extra.
						PictureItem.current = pictureItem
						startActivity(Intent(this, MapActivity::class.java))
					}
				} else {
					locationButton?.isClickable = false
					locationButton?.isFocusable = false
					locationButton?.rippleColor = ContextCompat.getColorStateList(this, android.R.color.transparent)
				}
			}
		}

		// With no valid tags, a placeholder message replaces the list. Otherwise ArtItemAdapter
		// gets the item and the mode, defaulting to non-detailed if isDetailed were null.
		if (pictureItem.validTags().isNullOrEmpty()) {
			artList?.visibility = View.GONE
			noArtElems?.visibility = View.VISIBLE
		} else {
			
			artList?.visibility = View.VISIBLE
			noArtElems?.visibility = View.GONE
			
			viewManager = LinearLayoutManager(this)
			viewAdapter = ArtItemAdapter(pictureItem, isDetailed ?: false)
			
			artList?.apply {
				layoutManager = viewManager
				
				adapter = viewAdapter
			}
		}
		
		scroll_view?.scrollTo(0, 0)
		
		// The order, output then input, matches MainSliderAdapter's positions 0 and 1, so the
		// indicator, slider and viewer all share one index.
		imageList = arrayListOf(pictureItem.outputImagePath, pictureItem.inputImagePath)
		
		imageIndicatorView?.count = imageList.size
		imageIndicatorView?.selection = 0
		
		imageSlider?.setAdapter(MainSliderAdapter(pictureItem))

		// Opens the fullscreen viewer on the tapped slide; the double-action guard stops a quick
		// second tap from opening two viewers.
		imageSlider?.setOnSlideClickListener {
			ViewUtils.preventDoubleAction {
				openViewer(it)
			}
		}
		
		// Set onSlideChange listener.
		imageSlider?.setSlideChangeListener {
			imageIndicatorView?.selection = it
		}
		
		// Resets the double-action guard once the screen has settled
		Handler(Looper.getMainLooper()).postDelayed(
			{
				ViewUtils.resetPreventTime()
			}, 300)
	}
	
	/**
	 * Only a confirmed pick from the place picker updates the item; a cancelled picker leaves the
	 * location as it was.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_AUTOCOMPLETE) {
			val feature = PlaceAutocomplete.getPlace(data)
			setLocation(feature)
		}
	}
	
	/**
	 * Passes permission results on to the LocationProvider so its granted or denied callbacks run;
	 * nothing happens when no fix is pending.
	 */
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		locationProvider?.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}
	
	// Location
	
	private fun setUpLocation() {
		// Normalises the row on entry: a place missing any of name, latitude or longitude is
		// cleared to the "add location" state.
		updateLocationButton(false)
		
		locationButton?.setOnClickListener {
			checkLocation()
		}
		
		locationClearButton?.setOnClickListener {
			updateLocationButton(true)
		}
	}
	
	/**
	 * When location services are on, a progress dialog covers the wait for coordinates. Cached tmp
	 * coordinates are used first; otherwise LocationProvider is started for a single fix. When
	 * location services are off, the user can open system settings or pick a place manually
	 * without coordinates.
	 */
	private fun checkLocation() {
		if (LocationUtils.checkLocationEnabled(this)) {
			val progressDialog = Util.setProgressDialog(this, getString(R.string.getting_location))
			
			Handler(Looper.getMainLooper()).postDelayed({
				// A dialog still showing after 10000 ms means no geocoding answer has arrived.
				// This branch drops tracking and opens the plain picker, which dismisses the
				// dialog. A later geocoding answer then finds the dialog hidden and returns, so
				// only one picker opens.
				if (progressDialog.isShowing) {
					locationProvider?.stopTrackingLocation()
					locationProvider = null
					
					Toast.makeText(this, R.string.unable_get_location, Toast.LENGTH_LONG).show()
					
					searchLocation(null, null, progressDialog)
				}
			}, 10000)
			
			val tmpLatitude = pictureItem.tmpLatitude
			val tmpLongitude = pictureItem.tmpLongitude
			
			// Coordinates cached on the item skip location tracking altogether; the return keeps
			// the provider from being started as well.
			if (tmpLatitude != null && tmpLongitude != null) {
				searchLocation(tmpLatitude, tmpLongitude, progressDialog)
				
				return
			}
			
			locationProvider = LocationProvider.Builder(this)
				.locationObserver {
					Util.print("locationObserver $it")
					
					// Uses only the first fix: tracking stops and the provider is dropped, so the
					// timeout and onStop have nothing left to stop.
					searchLocation(it.latitude, it.longitude, progressDialog)
					
					locationProvider?.stopTrackingLocation()
					locationProvider = null
				}
				.onPermissionDeniedFirstTime {
					// Each denial path dismisses the progress dialog itself; the 10-second timeout
					// then sees it hidden and does nothing.
					progressDialog.dismiss()
					
					Snackbar.make(
						findViewById(android.R.id.content),
						getString(R.string.need_location),
						Snackbar.LENGTH_LONG
					)
						.setAction(android.R.string.ok) {
						}.show()
				}
				.onPermissionDeniedAgain {
					progressDialog.dismiss()
					
					Snackbar.make(
						findViewById(android.R.id.content),
						getString(R.string.need_location),
						Snackbar.LENGTH_LONG
					)
						.setAction(android.R.string.ok) {
						}.show()
				}
				.onPermissionDeniedForever {
					progressDialog.dismiss()
					
					val builder = MaterialAlertDialogBuilder(this)
					builder.setTitle(R.string.need_location_settings)
					builder.setCancelable(true)
					// Permission can no longer be requested from the app, so the only way forward
					// is the app's system settings page, opened through the provider.
					builder.setPositiveButton(getString(R.string.open_settings)) { _: DialogInterface, _: Int ->
						locationProvider?.startAppSettings(BuildConfig.APPLICATION_ID)
					}
					builder.setNeutralButton(getString(android.R.string.cancel)) { dialog: DialogInterface, _: Int ->
						dialog.dismiss()
					}
					builder.show()
				}
				.build()
			
			locationProvider?.startTrackingLocation()
		} else {
			val builder = MaterialAlertDialogBuilder(this)
			builder.setTitle(getString(R.string.disable_location_title))
			builder.setMessage(getString(R.string.disable_location_message))
			builder.setPositiveButton(R.string.open_settings) { dialog: DialogInterface, _: Int ->
				val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				startActivity(intent)
				
				dialog.dismiss()
			}
			// The manual choice has no coordinates and no progress dialog, so the picker opens
			// without nearby suggestions.
			builder.setNeutralButton(R.string.manually_location) { dialog: DialogInterface, _: Int ->
				searchLocation(null, null, null)
				
				dialog.dismiss()
			}
			builder.show()
		}
	}
	
	/**
	 * With coordinates, asks Mapbox reverse geocoding for up to 10 POIs at that point in the
	 * device language. It puts them into the picker as ready suggestions and biases typed searches
	 * toward that point. Without coordinates, it opens the same picker with no suggestions or
	 * bias. Recent picker history is cleared first on both paths.
	 */
	private fun searchLocation(latitude: Double?, longitude: Double?, progressDialog: AlertDialog?) {
		PlaceAutocomplete.clearRecentHistory(this)
		
		if (latitude != null && longitude != null) {
			Util.print("latitude: $latitude")
			Util.print("longitude: $longitude")
			
			// The base URL can be overridden by the "monumai.mapbox.url" system property and falls
			// back to the library's default when that is unset. Point.fromLngLat takes longitude
			// first, the reverse of this method's parameters.
			val geocodingRequest = MapboxGeocoding.builder()
				.accessToken(Mapbox.getAccessToken() ?: getString(R.string.mapbox_access_token))
				.baseUrl(System.getProperty("monumai.mapbox.url", Constants.BASE_API_URL)!!)
				.query(Point.fromLngLat(longitude, latitude))
				.geocodingTypes("poi")
				.mode(GeocodingCriteria.MODE_PLACES)
				.languages(Locale.getDefault().language)
				.limit(10)
				.build()
			
			// Built before the request so both callbacks can finish it; typed searches may return
			// up to 100 POIs, against 10 for the injected ones.
			val placeOptions = PlaceOptions.builder()
				.backgroundColor(ContextCompat.getColor(this, R.color.light_gray))

				.hint(getString(R.string.search_or_select_item))
				.geocodingTypes(GeocodingCriteria.TYPE_POI)
				.language(Locale.getDefault().language)
				.limit(100)
				.proximity(Point.fromLngLat(longitude, latitude))
			
			geocodingRequest.enqueueCall(object: Callback<GeocodingResponse?> {
				
				override fun onResponse(
					call: Call<GeocodingResponse?>,
					response: Response<GeocodingResponse?>
				) {
					Util.print("response: $response")
					Util.print("response body: ${response.body()}")
					
					// The timeout has dismissed the dialog and opened the manual picker already.
					if (progressDialog?.isShowing == false) return
					progressDialog?.dismiss()
					
					// Each returned feature is injected as a card, so the user can tap a nearby
					// POI without typing.
					if (response.body() != null) {
						response.body()!!.features().forEach {
							placeOptions.addInjectedFeature(it)
						}
					}
					
					val intent = PlaceAutocomplete.IntentBuilder()
						.accessToken(Mapbox.getAccessToken() ?: getString(R.string.mapbox_access_token))
						.placeOptions(placeOptions.build(PlaceOptions.MODE_CARDS))
						.build(this@PhotoPreviewActivity)
					
					startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
				}
				
				// A failed request still opens the picker, just without injected suggestions, so
				// the user can always search by hand.
				override fun onFailure(call: Call<GeocodingResponse?>, t: Throwable) {
					if (progressDialog?.isShowing == false) return
					progressDialog?.dismiss()
					
					val intent = PlaceAutocomplete.IntentBuilder()
						.accessToken(Mapbox.getAccessToken() ?: getString(R.string.mapbox_access_token))
						.placeOptions(placeOptions.build(PlaceOptions.MODE_CARDS))
						.build(this@PhotoPreviewActivity)
					
					startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
				}
				
			})
		} else {
			// Dismisses the dialog when the 10-second timeout calls in; the manual path passes
			// null and nothing happens.
			progressDialog?.dismiss()
			
			val placeOptions = PlaceOptions.builder()
				.backgroundColor(ContextCompat.getColor(this, R.color.light_gray))
				
				.hint(getString(R.string.search_or_select_item))
				.geocodingTypes(GeocodingCriteria.TYPE_POI)
				.language(Locale.getDefault().language)
				.limit(100)
			
			val intent = PlaceAutocomplete.IntentBuilder()
				.accessToken(Mapbox.getAccessToken() ?: getString(R.string.mapbox_access_token))
				.placeOptions(placeOptions.build(PlaceOptions.MODE_CARDS))
				.build(this)
			
			startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE)
		}
	}
	
	/**
	 * Builds the label from the feature's text and the first context entry whose id contains
	 * "place". For example, "Cathedral" with a context entry "place.1" named "Town" becomes
	 * "Cathedral, Town". Coordinates come from the feature's center. If either is null,
	 * updateLocationButton clears all three fields again. A null feature does nothing.
	 */
	private fun setLocation(carmenFeature: CarmenFeature?) {
		
		Util.print("setLocation carmenFeature: $carmenFeature")
		
		if (carmenFeature != null) {
			Util.print("carmenFeature.text: ${carmenFeature.text()}")
			Util.print("carmenFeature.context()?.get(1)?.text(): ${carmenFeature.context()?.get(1)?.text()}")
			Util.print("carmenFeature.lat long: ${carmenFeature.center()?.latitude()}, ${carmenFeature.center()?.longitude()}")
			
			var place: String? = carmenFeature.text()

			if (carmenFeature.context() != null) {
				for (context in carmenFeature.context()!!) {
					if (context.id()?.contains("place") == true) {
						place = "${carmenFeature.text()}, ${context.text()}"
						
						break
					}
				}
			}
			
			pictureItem.place = place
			pictureItem.latitude = carmenFeature.center()?.latitude()
			pictureItem.longitude = carmenFeature.center()?.longitude()
			
			updateLocationButton(false)
		}
	}
	
	/**
	 * Keeps the item in one of two states: name and both coordinates all set and shown with a
	 * clear button, or all three null with the "add location" prompt. Passing true forces the
	 * cleared state.
	 */
	private fun updateLocationButton(clear: Boolean) {
		if (clear || pictureItem.place.isNullOrEmpty() || pictureItem.latitude == null || pictureItem.longitude == null) {
			locationButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_add_location)
			locationButton?.text = getString(R.string.add_location)
			
			// Hides the clear button after a short delay
			Handler(Looper.getMainLooper()).postDelayed(
				{
					locationClearButton?.visibility = View.GONE
				}, 200)
			
			pictureItem.place = null
			pictureItem.latitude = null
			pictureItem.longitude = null
		} else {
			locationButton.icon = ContextCompat.getDrawable(this, R.drawable.ic_location)
			locationButton?.text = pictureItem.place
			
			locationClearButton?.visibility = View.VISIBLE
		}
	}
	
	/**
	 * The overlay is built before the viewer so the builder can attach it, and the viewer is
	 * stored so the overlay's close button and the change listener can reach it. imageCache serves
	 * as the view the open and close transition runs from.
	 */
	private fun openViewer(position: Int = 0) {
		setupOverlayView(position)
		
		imageIndicatorView?.selection = position

		viewer =
			StfalconImageViewer.Builder<String>(this, imageList) { view, image ->
				loadImage(view, image)
			}
				.withStartPosition(position)
				.withBackgroundColor(Color.BLACK)
				.withTransitionFrom(imageCache)
				.withImageChangeListener {
					// Each page change points the transition back at imageCache and refreshes the
					// overlay for the new index.
					viewer?.updateTransitionImage(imageCache)
					
					overlayView?.update(this, it)
				}
				.withOverlayView(overlayView)
				.withDismissListener {
					isDialogShown = false
				}.show()

		// Set after show() and reset only by the dismiss listener, so onSaveInstanceState records
		// whether the viewer is up.
		isDialogShown = true
	}
	
	private fun setupOverlayView(position: Int = 0) {
		val overlayView = MonumaiOverlayView(this)
		overlayView.update(this, position)
		
		// The lambda reads viewer when tapped, so it dismisses the viewer that openViewer stores
		// right after this setup.
		overlayView.onCloseClick = { viewer?.dismiss() }
		
		this.overlayView = overlayView
	}
	
	/**
	 * The app logo serves both as placeholder while loading and as the image when the load fails.
	 */
	private fun loadImage(imageView: ImageView, url: String) {
		Picasso
			.get()
			.load(url)
			.placeholder(R.drawable.monumai_logo)
			.error(R.drawable.monumai_logo)
			.into(imageView)
	}
	
	/**
	 * The scroll view goes back to the top every time the screen starts or resumes.
	 */
	override fun onStart() {
		super.onStart()
		
		scroll_view?.scrollTo(0, 0)
	}
	
	/**
	 * Stops a pending fix when the screen leaves view, so location updates do not keep arriving in
	 * the background.
	 */
	override fun onStop() {
		super.onStop()
		
		locationProvider?.stopTrackingLocation()
		locationProvider = null
	}

	override fun onResume() {
		super.onResume()
		
		scroll_view?.scrollTo(0, 0)
		
		// The tutorial is shown only in detail mode, where the proportions button exists, only
		// until the user has seen it once, and not again while it is still showing.
		if (!tutorialRunning && User.current?.tutorialProportions == false && isDetailed == true) {
			showTutorialPreview(proportionsButton)
		}
	}
	
	/**
	 * The slide is selected first so that selectedSlidePosition, read next, already holds the
	 * saved index when the viewer reopens.
	 */
	override fun onRestoreInstanceState(savedInstanceState: Bundle) {
		super.onRestoreInstanceState(savedInstanceState)
		
		isDialogShown = savedInstanceState.getBoolean(KEY_IS_DIALOG_SHOWN)
		
		imageSlider?.setSelectedSlide(savedInstanceState.getInt(KEY_CURRENT_POSITION))
		
		if (isDialogShown) {
			openViewer(imageSlider.selectedSlidePosition)
		}
	}
	
	/**
	 * Records the viewer state and current slide before super saves the rest.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		outState.putBoolean(KEY_IS_DIALOG_SHOWN, isDialogShown)
		outState.putInt(KEY_CURRENT_POSITION, imageSlider.selectedSlidePosition)
		
		super.onSaveInstanceState(outState)
	}
	
	/**
	 * The share text is a header line, one line per valid tag and the output image URL. For a tag
	 * "Arch" at 80 with styles whose short names are "A" and "B", the line reads "Arch — 80% (A,
	 * B)". The text is rebuilt on every tap, so it reflects the item at that moment.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.photo_detail, menu)
		
		menu.findItem(R.id.menu_item_share).setOnMenuItemClickListener {
			val shareIntent: Intent = Intent().apply {
				
				action = Intent.ACTION_SEND
				
				// Data
				var tagInfo = ""
				pictureItem.validTags()?.forEach {
					tagInfo += "${it.name} \u2014 ${it.percentage}% (${it.styles.joinToString(", ") { style -> style.getShortName() }})\n"
				}
				
				putExtra(Intent.EXTRA_TEXT, "${getString(R.string.analized_photo_info)}\n${tagInfo}\n\n${pictureItem.outputImagePath}")
				
				type = "text/plain"
			}
			
			ViewUtils.preventDoubleAction {
				startActivity(Intent.createChooser(shareIntent, getString(R.string.monumai_share)))
			}
			
			// Returning true marks the tap as handled, so onOptionsItemSelected is not called for
			// it.
			true
		}
		
		// Only the owner's items get the delete entry; for everyone else it is hidden.
		if (!isCurrentUserItem) {
			menu.findItem(R.id.menu_item_remove).isVisible = false
		} else {
			menu.findItem(R.id.menu_item_remove).setOnMenuItemClickListener {
				val alertDialogBuilder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
				alertDialogBuilder.setTitle(getString(R.string.delete_monumai))
				alertDialogBuilder.setMessage(getString(R.string.delete_monumai_ask))
				
				alertDialogBuilder.setPositiveButton(android.R.string.yes) { _: DialogInterface, _: Int ->
					ServiceManager.deleteImage(pictureItem.serverIdentifier, this) {
						if (it) {
							val userPics = User.userPictures
							userPics.remove(pictureItem)
							finish()
						} else {
							Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
						}
					}
				}
				
				alertDialogBuilder.setNeutralButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
					dialog.dismiss()
				}
				
				alertDialogBuilder.create().show()
				
				true
			}
		}
		
		return true
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				// The toolbar's up arrow behaves like the back button rather than going to a
				// parent activity.
				super.onBackPressed();
				
				true
			}
			else -> {
				super.onOptionsItemSelected(item)
			}
		}
	}
	
	/**
	 * Each of the four buttons maps to a feedback code. Yes sends 1 and "don't know" sends 3 at
	 * once with no styles. No (0) and partial (2) go on to the style picker first. The buttons are
	 * looked up after show() because the dialog's views exist only from then on. A failed send
	 * leaves the dialog open so the user can retry.
	 */
	private fun showFeedbackDialog() {
		val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
		
		builder.setView(R.layout.feedback_dialog)
		
		val dialog = builder.create()
		
		dialog.window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		
		dialog.show()
		
		dialog.findViewById<View>(R.id.feedbackNoButton)?.setOnClickListener {
			dialog.dismiss()
			
			// Passes this dialog along so cancelling the style picker can bring it back.
			showStyleDialog(dialog, 0)
		}
		
		dialog.findViewById<View>(R.id.feedbackYesButton)?.setOnClickListener {
			// Requires a signed-in user; User.current!! throws if there is none.
			ServiceManager.sendFeedback(User.current!!, pictureItem, 1, listOf(), this) { success ->
				if (success) {
					dialog.dismiss()
					
					finishDialogs()
				}
			}
		}
		
		dialog.findViewById<View>(R.id.feedbackPartialButton)?.setOnClickListener {
			dialog.dismiss()
			
			showStyleDialog(dialog, 2)
		}
		
		dialog.findViewById<View>(R.id.feedbackDontKnowButton)?.setOnClickListener {
			ServiceManager.sendFeedback(User.current!!, pictureItem, 3, listOf(), this) { success ->
				if (success) {
					dialog.dismiss()
					
					finishDialogs()
				}
			}
		}
	}
	
	/**
	 * Lists every ArtStyle by name for multiple choice and sends the checked ones with the given
	 * feedback code. Cancel, back or tapping outside reopens the previous dialog.
	 */
	private fun showStyleDialog(previousDialog: AlertDialog, userFeedback: Int) {
		val builder = MaterialAlertDialogBuilder(this, R.style.Theme_Dialog)
		
		val artStyles = PictureItem.ArtStyle.values()
		val optionsArray = artStyles.map { it.name }.toTypedArray()
		
		// One flag per ArtStyle in enum order, so an index maps straight back through
		// artStyles.
		val optionsChecked = BooleanArray(optionsArray.size) { false }
		
		Util.print("optionsChecked ${optionsChecked.size}")
		optionsChecked.forEach { Util.print("it: $it") }
		
		builder.setMultiChoiceItems(optionsArray, optionsChecked) { _, which, isChecked ->
			optionsChecked[which] = isChecked
		}
		
		// The real send listener is set after show(), because getButton returns a button only
		// then. Setting it there also keeps the dialog open when nothing is checked.
		builder.setPositiveButton(R.string.send, null)
		builder.setNeutralButton(android.R.string.cancel) { dialog: DialogInterface, _: Int ->
			dialog.dismiss()
			
			previousDialog.show()
		}
		
		builder.setOnCancelListener {
			it.dismiss()
			
			previousDialog.show()
		}
		
		builder.setTitle(R.string.feedback_styles_title)
		
		val alertDialog = builder.create()
		
		alertDialog.show()
		
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
			
			val finalTags = mutableListOf<PictureItem.ArtStyle>()

			optionsChecked.forEachIndexed { index, isSelected ->
				Util.print("optionsChecked[$index] $isSelected")

				if(isSelected) {
					finalTags.add(artStyles[index])
				}
			}

			// With no style checked, nothing is sent and the dialog stays up.
			if(finalTags.isEmpty().not()) {
				ServiceManager.sendFeedback(User.current!!, pictureItem, userFeedback, finalTags, this@PhotoPreviewActivity) { success ->
					if (success) {
						alertDialog.dismiss()

						finishDialogs()
					}
				}
			}
		}
	}

	/**
	 * Adds the item at the front of the shared list of the user's pictures, so it leads their
	 * gallery. It then reports RESULT_OK to the caller and closes the screen.
	 */
	fun finishDialogs() {
		// Add the photo to the start of user's photo list
		val userPictures = User.userPictures

		userPictures.add(0, pictureItem)

		val data = Intent()
		data.putExtra("", "")
		setResult(Activity.RESULT_OK, data)

		finish()
	}
	
	/**
	 * Highlights the proportions button. Tapping the target or the outer circle, or cancelling,
	 * clears tutorialRunning, sets tutorialProportions and saves the user. onResume checks that
	 * flag, so the tutorial does not come back.
	 */
	private fun showTutorialPreview(targetView: View) {
		tutorialRunning = true
		TapTargetView.showFor(this, TapTarget
			.forView(
				targetView,
				getString(R.string.tutorial_photo_preview)
			)
			// All options below are optional
			.outerCircleColor(R.color.colorPrimary) // Specify a color for the outer circle
			.outerCircleAlpha(0.96f) // Specify the alpha amount for the outer circle
			.targetCircleColor(R.color.white) // Specify a color for the target circle
			.titleTextSize(24) // Specify the size (in sp) of the title text
			.titleTextColor(R.color.white) // Specify the color of the title text
			.drawShadow(true) // Whether to draw a drop shadow or not
			.cancelable(true)                   // Whether tapping outside the outer circle dismisses the view
			.tintTarget(true) // Whether to tint the target view's color
			.transparentTarget(false) // Specify whether the target is transparent (displays the content underneath)
			.targetRadius(60),                  // Specify the target radius (in dp)
			object : TapTargetView.Listener() {
				override fun onTargetClick(view: TapTargetView) {
					super.onTargetClick(view)
					
					tutorialRunning = false
					
					view.dismiss(true)
					
					User.current?.tutorialProportions = true
					User.current?.save()
				}

				override fun onOuterCircleClick(view: TapTargetView?) {
					super.onOuterCircleClick(view)

					tutorialRunning = false

					view?.dismiss(true)

					User.current?.tutorialProportions = true
					User.current?.save()
				}

				override fun onTargetCancel(view: TapTargetView) {
					super.onTargetCancel(view)

					tutorialRunning = false

					User.current?.tutorialProportions = true
					User.current?.save()
				}
			})
	}
	
	/**
	 * Connects the slider library's image loading to Picasso; the overloads cover a URL, a
	 * drawable resource, and a URL with placeholder and error drawables.
	 */
	inner class PicassoImageLoadingService : ImageLoadingService {
		override fun loadImage(url: String, imageView: ImageView) {
			Picasso.get().load(url).into(imageView)
		}
		
		override fun loadImage(resource: Int, imageView: ImageView) {
			Picasso.get().load(resource).into(imageView)
		}
		
		override fun loadImage(
			url: String,
			placeHolder: Int,
			errorDrawable: Int,
			imageView: ImageView
		) {
			Picasso.get().load(url).placeholder(placeHolder).error(errorDrawable).into(imageView)
		}
	}

	/**
	 * Always has two slides, the output image then the input image, in the same order as
	 * imageList.
	 */
	inner class MainSliderAdapter(private val pictureItem: PictureItem) : SliderAdapter() {

		override fun getItemCount(): Int {
			return 2
		}

		override fun onBindImageSlide(position: Int, imageSlideViewHolder: ImageSlideViewHolder) {
			when (position) {
				0 -> {
					imageSlideViewHolder
						.bindImageSlide(pictureItem.outputImagePath)
				}
				1 -> {
					imageSlideViewHolder
						.bindImageSlide(pictureItem.inputImagePath)
				}
			}
		}
	}
}
