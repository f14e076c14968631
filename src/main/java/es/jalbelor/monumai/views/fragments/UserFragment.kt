/*
 * Shows the current user's pictures in a two-column grid, with a loader while they are fetched and
 * an empty-state panel when there are none, and runs a two-step tap-target tutorial. onCreateView
 * records the screen width for the adapter. onResume reloads the user, draws the cached
 * User.userPictures, requests pictures from ServiceManager, and redraws in the callback.
 * showMonuMAIs picks one of three display cases from the list and the RecyclerView's adapter. The
 * tutorial starts at step 0, and each step's listener either chains to step 1 after 100 ms or, at
 * step 1, marks both tutorial flags done.
 */
package es.jalbelor.monumai.views.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.MonumaiItemAdapter
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.PhotoPreviewActivity

class UserFragment : Fragment() {

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: PictureItem)
    }

    /**
     * Screen width in pixels, passed to MonumaiItemAdapter together with the column count 2; stays
     * 0 if no activity was attached when onCreateView measured it.
     */
    private var width: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_user, container, false)

        // Loads the user here only if none is cached, while onResume reloads it every time.
        if (User.current == null) {
            User.loadCurrentUser(requireContext())
        }

        val displayMetrics = DisplayMetrics()
        val wm = activity?.windowManager
        // With no activity, wm is null and the metrics stay unset, so width remains 0.
        wm?.defaultDisplay?.getMetrics(displayMetrics)
        width = displayMetrics.widthPixels

        return view
    }

    override fun onResume() {
        super.onResume()

        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.monumai_lab))

        User.loadCurrentUser(requireContext())

        Util.print("User current: ${User.current}")

        // The loader appears only when nothing is cached, so a return visit with pictures already
        // cached refreshes without it.
        if (User.userPictures == null || User.userPictures.isEmpty()) {
            ViewUtils.animShowView(view?.findViewById(R.id.monumaisLoader))
        }

        // Draws the cached pictures at once with isLoading true, so the empty panel is not shown
        // while the request is still running.
        showMonuMAIs(true)

        ServiceManager.getPictures(User.current?.serverID.toString(), true, false, requireContext()) {
            // After the request returns, redraw with isLoading false so the empty panel can
            // appear; the loader is faded out and then set to GONE when the animation ends.
            showMonuMAIs(false)
            ViewUtils.animHideView(view?.findViewById(R.id.monumaisLoader)) { view?.findViewById<View>(R.id.monumaisLoader)?.visibility = View.GONE }
        }

    }

    private fun showMonuMAIs(isLoading: Boolean) {

        Util.print("showMonuMAIs isLoading: $isLoading")
        Util.print("showMonuMAIs User.userPictures size ${User.userPictures.size}")

        // Three cases: no pictures (empty panel, but only once loading is over), a list with no
        // adapter yet (build the grid once), or an existing adapter (refresh it).
        if (User.userPictures == null || User.userPictures.isEmpty()) {

            // While loading, visibility is left as it is so only the loader shows.
            if (!isLoading) {
                view?.findViewById<RecyclerView>(R.id.monumais_list)?.visibility = View.GONE
                view?.findViewById<ConstraintLayout>(R.id.noMonumais)?.visibility = View.VISIBLE
            }

        } else if (view?.findViewById<RecyclerView>(R.id.monumais_list)?.adapter == null) {

            // The span count 2 here must match the 2 passed to the adapter below.
            val gridLayoutManager = GridLayoutManager(context, 2) // 2 columns
            val adapter = MonumaiItemAdapter(User.userPictures, width, 2, object : OnListFragmentInteractionListener {
                override fun onListFragmentInteraction(item: PictureItem) {
                    // Opens PhotoPreviewActivity with the tapped picture, flagged as detailed and
                    // as the current user's own item; preventDoubleAction wraps the launch.
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(context, PhotoPreviewActivity::class.java)
                        intent.putExtra("item", item)
                        intent.putExtra("isDetailed", true)
                        intent.putExtra("isCurrentUserItem", true)
                        startActivity(intent)
                    }
                }
            })

            view?.findViewById<RecyclerView>(R.id.monumais_list)?.visibility = View.VISIBLE
            view?.findViewById<ConstraintLayout>(R.id.noMonumais)?.visibility = View.GONE

            view?.findViewById<RecyclerView>(R.id.monumais_list)?.apply {
                layoutManager = gridLayoutManager
                this.adapter = adapter
            }

        } else {
            // Reuses the existing adapter: it is notified and then handed User.userPictures
            // through updateData.
            view?.findViewById<RecyclerView>(R.id.monumais_list)?.adapter?.notifyDataSetChanged()

            (view?.findViewById<RecyclerView>(R.id.monumais_list)?.adapter as? MonumaiItemAdapter)?.updateData(User.userPictures)
        }
    }

    /*
        TUTORIAL
     */

    fun startTutorial() {
        // Runs only when tutorialProfile is exactly false, so a null user or a finished tutorial
        // skips it.
        if (User.current?.tutorialProfile == false) {
            val profileRootView = (activity as MainActivity).profileRootView
            // Step 0 points at the profile icon inside MainActivity's profileRootView and tints
            // it.
            showTutorialView(profileRootView?.findViewById(R.id.profileIcon), 0, true)
        }
    }

    /**
     * Shows one step of a two-step tutorial: step 0 points at the profile icon, step 1 at this
     * fragment's title. Any other step gives an empty title.
     */
    private fun showTutorialView(targetView: View?, step: Int, tintTarget : Boolean = false) {

        // Marks the tutorial as running; only the step 1 listener paths clear it again.
        if (activity is MainActivity) (activity as MainActivity).tutorialRunning = true

        val title = when(step) {
            0 -> getString(R.string.tutorial_profile)
            1 -> getString(R.string.tutorial_my_monumais)
            else -> ""
        }

        //show tutorial tap target
        TapTargetView.showFor(requireActivity(), TapTarget.forView(targetView, title)
            .outerCircleColor(R.color.colorPrimary)      // Specify a color for the outer circle
            .outerCircleAlpha(0.96f)            // Specify the alpha amount for the outer circle
            .targetCircleColor(R.color.white)   // Specify a color for the target circle
            .titleTextSize(24)                  // Specify the size (in sp) of the title text
            .titleTextColor(R.color.white)      // Specify the color of the title text
            .drawShadow(true)                   // Whether to draw a drop shadow or not
            .cancelable(true)                   // Whether tapping outside the outer circle dismisses the view
            .tintTarget(tintTarget)             // Whether to tint the target view's color
            .transparentTarget(false)           // Specify whether the target is transparent (displays the content underneath)
            .targetRadius(60),                  // Specify the target radius (in dp)

            object : TapTargetView.Listener() {

                // Tapping the target dismisses it. At step 0 this posts step 1 on the main looper
                // after 100 ms, aimed at this fragment's title view. At step 1 it sets both
                // tutorial flags and clears tutorialRunning.
                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    view.dismiss(true)
                    if (step != 1) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            showTutorialView(this@UserFragment.view?.findViewById(R.id.title), 1)
                        }, 100)
                    } else {
                        User.current?.tutorialProfile = true
                        User.current?.tutorialMyMonuMAIS = true
                        if (activity is MainActivity) (activity as MainActivity).tutorialRunning = false
                    }
                    // save runs after every step, but only step 1 changes the flags it persists.
                    User.current?.save()
                }

                // A tap on the outer circle follows the same branches as a tap on the target, so
                // the tutorial moves on either way.
                override fun onOuterCircleClick(view: TapTargetView?) {
                    super.onOuterCircleClick(view)
                    view?.dismiss(true)
                    if (step != 1) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            showTutorialView(this@UserFragment.view?.findViewById(R.id.title), 1)
                        }, 100)
                    } else {
                        User.current?.tutorialProfile = true
                        User.current?.tutorialMyMonuMAIS = true
                        if (activity is MainActivity) (activity as MainActivity).tutorialRunning = false
                    }
                    User.current?.save()
                }

                // Cancelling, which cancelable(true) allows by tapping outside, also moves the
                // tutorial on; unlike the two handlers above, it does not call dismiss itself.
                override fun onTargetCancel(view: TapTargetView?) {
                    super.onTargetCancel(view)
                    if (step != 1) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            showTutorialView(this@UserFragment.view?.findViewById(R.id.title), 1)
                        }, 100)
                    } else {
                        User.current?.tutorialProfile = true
                        User.current?.tutorialMyMonuMAIS = true
                        if (activity is MainActivity) (activity as MainActivity).tutorialRunning = false
                    }
                    User.current?.save()
                }
            })
    }
}
