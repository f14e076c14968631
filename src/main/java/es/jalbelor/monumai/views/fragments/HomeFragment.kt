/*
 * Builds the home screen: a fixed list of four info cards whose clicks open activities or a web
 * page, and a news list of the latest pictures, fetched through ServiceManager only while the
 * shared pictureItems cache is empty. onCreate reads the column count that newInstance put into
 * the arguments, onCreateView inflates the layout and wires the info list, and onStart fills the
 * news list with a linear or grid layout. onAttach requires the host to implement
 * OnListFragmentInteractionListener, and that listener is handed to every news adapter.
 * startTutorial and showTutorialView chain TapTargetView highlights, then set the tutorial flags
 * on User.current, save it, and on a MainActivity host clear tutorialRunning and ask for
 * permissions.
 */
package es.jalbelor.monumai.views.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView

import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.HomeInfoItemAdapter
import es.jalbelor.monumai.adapters.HomeNewsItemAdapter
import es.jalbelor.monumai.models.IOUtils.Companion.toCharSequence
import es.jalbelor.monumai.models.InfoItem
import es.jalbelor.monumai.models.PictureCategoryItem
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.models.User
import es.jalbelor.monumai.network.ServiceManager
import es.jalbelor.monumai.utils.Util
import es.jalbelor.monumai.utils.ViewUtils.preventDoubleAction
import es.jalbelor.monumai.views.activities.ArtStyleActivity
import es.jalbelor.monumai.views.activities.FavoriteArtProportionsActivity
import es.jalbelor.monumai.views.activities.MainActivity
import es.jalbelor.monumai.views.activities.SubsectionActivity
import es.jalbelor.monumai.views.activities.TutorialActivity

import java.nio.charset.StandardCharsets

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [OnListFragmentInteractionListener] interface.
 */
class HomeFragment : Fragment() {
    /**
     * Column count for the news list: 1 or less gives a vertical LinearLayoutManager, any larger
     * value a GridLayoutManager with that many columns, for example 3 gives three columns.
     */
    private var columnCount = 1
    /**
     * Host activity, set in onAttach and cleared in onDetach; onStart passes it to each
     * HomeNewsItemAdapter it creates.
     */
    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Assigned in onCreateView and read in onStart, which relies on the Fragment lifecycle calling
     * onCreateView before onStart.
     */
    private lateinit var recyclerView: RecyclerView

    companion object {
        /**
         * Bundle key written by newInstance and read back by onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        /**
         * Puts the column count in arguments rather than a constructor parameter, because
         * arguments are kept when the system recreates the fragment.
         */
        @JvmStatic
        fun newInstance(columnCount: Int) =
            HomeFragment().apply {
                arguments =
                    Bundle().apply {
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
            }

        /**
         * Kept in the companion object, so it outlives any single HomeFragment; onStart skips the
         * network call while it is non-empty, and startTutorial checks its emptiness to choose
         * which view to highlight. A null result stores an empty list, so the next onStart fetches
         * again.
         */
        var pictureItems: List<PictureItem> = emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, columnCount stays at 1; a bundle without the key gives 0 from getInt,
        // which still selects the linear layout.
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // container only supplies layout parameters.
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        recyclerView = view.findViewById(R.id.news_list)

        val infoRecyclerView = view.findViewById<RecyclerView>(R.id.info_list)

        // Each card's content is either a marker starting with a colon or a URL; the click
        // listener below tells them apart with startsWith.
        val items = mutableListOf<InfoItem>()

        items.add(
            InfoItem(
                "Proporciones en el arte",
                "¿Cuál es tu proporción geométrica favorita?",
                ":Intent",
                true,
                R.mipmap.spiral,
                Color.parseColor("#f08289")
            )
        )
        items.add(
            InfoItem(
                "MonuMAI es",
                "Arte, Matemáticas, IA, Ciencia Ciudadana...",
                ":Section",
                true,
                R.mipmap.search,
                Color.parseColor("#44c7c5")
            )
        )
        // This card and the next pass a second color argument to InfoItem, which the first two
        // cards leave out.
        items.add(
            InfoItem(
                "Envía una foto: Tutorial",
                "Solo tendrás que seguir unos sencillos pasos",
                ":Tutorial",
                true,
                R.mipmap.info,
                Color.parseColor("#dcdee1"),
                Color.parseColor("#767676")
            )
        )
        // Its content matches none of the colon markers, so a click on it reaches the loadWebPage
        // branch.
        items.add(
            InfoItem(
                "Para saber más",
                "Conoce más sobre el proyecto MonuMAI",
                "https://project.example",
                true,
                R.mipmap.monumai_logo,
                Color.parseColor("#eeeeee"),
                Color.parseColor("#777777")
            )
        )

        infoRecyclerView.layoutManager = LinearLayoutManager(context)
        infoRecyclerView.adapter =
            HomeInfoItemAdapter(items, object : OnInfoListFragmentInteractionListener {
                override fun onListFragmentInteraction(item: InfoItem) {
                    // Prefixes are tested in order ":Intent", ":Tutorial", ":Section"; for example
                    // ":Section" fails the first two tests and opens SubsectionActivity, while any
                    // other content is treated as a web address.
                    if (item.isLink) {
                        // Is link

                        // Check if text is an internal link
                        if (item.content.startsWith(":Intent")) {
                            // Is internal link

                            // Call favorite art proportions activity
                            preventDoubleAction {
                                startActivity(
                                    Intent(
                                        context,
                                        FavoriteArtProportionsActivity::class.java
                                    )
                                )
                            }
                        } else if (item.content.startsWith(":Tutorial")) {
                            // Is internal link

                            // Call tutorial activity
                            preventDoubleAction {
                                val intent = Intent(context, TutorialActivity::class.java)
                                // The boolean extra is sent under the key "skipToFinish", so the
                                // key here has to match the one TutorialActivity reads.
                                intent.putExtra("skipToFinish", true)
                                startActivity(
                                    intent
                                )
                            }
                        } else if (item.content.startsWith(":Section")) {
                            // Is internal link

                            // Call subsection activity
                            preventDoubleAction {
                                startActivity(
                                    Intent(
                                        context,
                                        SubsectionActivity::class.java
                                    )
                                )
                            }
                        } else {
                            // Is link
                            preventDoubleAction {
                                // The content is turned into a String with toString before being
                                // handed over as the page to load.
                                Util.loadWebPage(requireContext(), item.content.toString())
                            }
                        }
                    } else {
                        // Is art style info

                        val intent = Intent(context, ArtStyleActivity::class.java)
                        // Cards whose isLink is false open ArtStyleActivity with their title and
                        // content as its name and contents.
                        intent.putExtra(ArtStyleActivity.ARG_NAME, item.title)
                        intent.putExtra(ArtStyleActivity.ARG_CONTENTS, item.content)

                        // Only a card whose logo is R.mipmap.art gets the six art-style links; any
                        // other card gets empty link and name lists, so both keys are present in
                        // every case.
                        if (item.logoId != R.mipmap.art) {
                            intent.putExtra(ArtStyleActivity.ARG_LINKS, ArrayList<String>())
                            intent.putExtra(ArtStyleActivity.ARG_LINK_NAMES, ArrayList<String>())
                        } else {
                            intent.putExtra(
                                ArtStyleActivity.ARG_LINKS_TITLE, "Estilos artísticos"
                            )
                            // Each raw resource is read fully as UTF-8 text; the six texts are
                            // listed in the same order as the six style names put under
                            // ARG_LINK_NAMES below, so the two lists match by index.
                            intent.putExtra(
                                ArtStyleActivity.ARG_LINKS, arrayListOf(
                                    toCharSequence(resources.openRawResource(R.raw.hispanomusulman),StandardCharsets.UTF_8),
                                    toCharSequence(resources.openRawResource(R.raw.gotico),StandardCharsets.UTF_8),
                                    toCharSequence(resources.openRawResource(R.raw.mudejar),StandardCharsets.UTF_8),
                                    toCharSequence(resources.openRawResource(R.raw.renacentista),StandardCharsets.UTF_8),
                                    toCharSequence(resources.openRawResource(R.raw.barroco),StandardCharsets.UTF_8),
                                    toCharSequence(resources.openRawResource(R.raw.neoclasico),
                                        StandardCharsets.UTF_8)
                                )
                            )
                            intent.putExtra(
                                ArtStyleActivity.ARG_LINK_NAMES, arrayListOf<String>(
                                    PictureItem.ArtStyle.MUSULMAN.name,
                                    PictureItem.ArtStyle.GOTICO.name,
                                    PictureItem.ArtStyle.MUDEJAR.name,
                                    PictureItem.ArtStyle.RENACENTISTA.name,
                                    PictureItem.ArtStyle.BARROCO.name,
                                    PictureItem.ArtStyle.NEOCLASICO.name
                                )
                            )
                        }

                        // Only the launch goes inside preventDoubleAction; the intent and its
                        // extras are built every time before it.
                        preventDoubleAction {
                            startActivity(intent)
                        }
                    }
                }
            })

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.app_name)

        // A host without the interface gets a RuntimeException at attach time, not a failure later
        // when the news adapter uses the listener.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference stops the fragment from holding on to an activity it is no longer
        // attached to.
        listener = null
    }

    override fun onStart() {
        super.onStart()

        // Local copy of the lateinit field, captured by the network callback below.
        val recyclerView = recyclerView

        // Empty cache: fetch with force false and a dialog shown; non-empty cache: rebuild the
        // list right away with no network call.
        if (pictureItems.isEmpty()) {
            // Get latest pictures
            ServiceManager.getPictures(
                createdBy = "",
                force = false,
                showDialog = true,
                context = context!!
            ) { result ->
                with(recyclerView) {
                    // The layout manager is set only inside the callback, so the news list has
                    // none and draws no rows until the result comes back.
                    layoutManager = when {
                        columnCount <= 1 -> LinearLayoutManager(this@HomeFragment.context)
                        else -> GridLayoutManager(this@HomeFragment.context, columnCount)
                    }

                    // Assign data
                    pictureItems = result?.pictureItems ?: emptyList()

                    // All pictures go under one heading, so the adapter always gets a one-element
                    // category list, even when pictureItems is empty.
                    val pictureCategoryItem =
                        PictureCategoryItem("Últimos MonuMAIs", pictureItems)

                    adapter = HomeNewsItemAdapter(
                        listOf(pictureCategoryItem), listener
                    )
                }
            }
        } else {

            // Set layout manager
            recyclerView.layoutManager = when {
                columnCount <= 1 -> LinearLayoutManager(context)
                else -> GridLayoutManager(context, columnCount)
            }

            // Same single-category wrapping as in the callback, built straight from the cache
            // without waiting.
            val pictureCategoryItem =
                PictureCategoryItem("Últimos MonuMAIs", pictureItems)

            // Create and set data adapter
            recyclerView.adapter = HomeNewsItemAdapter(
                listOf(pictureCategoryItem), listener
            )
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * The item is nullable, so implementations must handle a null category.
         */
        fun onListFragmentInteraction(item: PictureCategoryItem?)
    }

    /**
     * Used only for the info-card adapter built in onCreateView, apart from the host's listener
     * for news items.
     */
    interface OnInfoListFragmentInteractionListener {
        fun onListFragmentInteraction(item: InfoItem)
    }

    /**
     * The 100 ms delay lets the lists lay out their children, so that getChildAt(0) can find a
     * view. With an empty cache only the final step runs, on the first info card; otherwise the
     * firstMonuMAI view in the first news row is highlighted first, and the final step follows
     * from showTutorialView.
     */
    fun startTutorial() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                if (pictureItems.isEmpty()) {
                    showTutorialView(view?.findViewById<RecyclerView>(R.id.info_list)?.getChildAt(0), true)
                } else {
                    val firstMonuMaiView =
                        view?.findViewById<RecyclerView>(R.id.news_list)?.getChildAt(0)
                            ?.findViewById<View>(R.id.firstMonuMAI)
                    showTutorialView(firstMonuMaiView, false)
                }
            }, 100
        )
    }

    /**
     * finish picks the text, the target radius (100 for the first step, 60 for the final one) and
     * what happens once the highlight goes away. Target click, outer-circle click and cancel all
     * run the same follow-up, so every way of leaving the first step leads on to the final one.
     */
    fun showTutorialView(targetView: View?, finish: Boolean) {
        TapTargetView.showFor(
            requireActivity(),
            TapTarget.forView(
                targetView,
                getString(if (!finish) R.string.tutorial_latest_monumais else R.string.tutorial_quiz)
            ) // All options below are optional
                .outerCircleColor(R.color.colorPrimary) // Specify a color for the outer circle
                .outerCircleAlpha(0.96f) // Specify the alpha amount for the outer circle
                .targetCircleColor(R.color.white) // Specify a color for the target circle
                .titleTextSize(24) // Specify the size (in sp) of the title text
                .titleTextColor(R.color.white) // Specify the color of the title text
                .drawShadow(true) // Whether to draw a drop shadow or not
                .cancelable(true) // Whether tapping outside the outer circle dismisses the view
                .tintTarget(false) // Whether to tint the target view's color
                .transparentTarget(false) // Specify whether the target is transparent (displays the content underneath)
                .targetRadius(if (!finish) 100 else 60), object : TapTargetView.Listener() {
                // The listener can listen for regular clicks, long clicks or cancels

                override fun onTargetClick(view: TapTargetView) {
                    super.onTargetClick(view)
                    view.dismiss(true) // You must call if you want the target to be removed on a click on the target
                    if (!finish) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                showTutorialView(
                                    this@HomeFragment.view?.findViewById<RecyclerView>(R.id.info_list)?.getChildAt(0),
                                    true
                                )
                            },
                            100
                        )
                    } else {
                        // All three tutorial flags are set together, so finishing the final step
                        // marks every part of the tutorial as seen.
                        User.current?.tutorialNewMonuMAIs = true
                        User.current?.tutorialLatestMonuMAIs = true
                        User.current?.tutorialQuiz = true
                        // tutorialRunning is cleared at once, and the permission request is posted
                        // 300 ms later, reading activity again when it runs.
                        if (activity is MainActivity) {
                            (activity as MainActivity).tutorialRunning = false
                            // Ask permissions
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    (activity as MainActivity).requestPermissions()
                                },
                                300
                            )
                        }
                    }
                    // save runs after both branches, including after the first step, where no flag
                    // has changed.
                    User.current?.save()
                }

                // Same follow-up as onTargetClick, run when the outer circle is tapped.
                override fun onOuterCircleClick(view: TapTargetView?) {
                    super.onOuterCircleClick(view)
                    view?.dismiss(true) // You must call if you want the target to be removed on a click on the target
                    if (!finish) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                showTutorialView(
                                    this@HomeFragment.view?.findViewById<RecyclerView>(R.id.info_list)?.getChildAt(0),
                                    true
                                )
                            },
                            100
                        )
                    } else {
                        User.current?.tutorialNewMonuMAIs = true
                        User.current?.tutorialLatestMonuMAIs = true
                        User.current?.tutorialQuiz = true
                        if (activity is MainActivity) {
                            (activity as MainActivity).tutorialRunning = false
                            // Ask permissions
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    (activity as MainActivity).requestPermissions()
                                },
                                300
                            )
                        }
                    }
                    User.current?.save()
                }

                // Same follow-up again on cancel; unlike the two click handlers, this one makes no
                // dismiss call of its own.
                override fun onTargetCancel(view: TapTargetView?) {
                    super.onTargetCancel(view)
                    if (!finish) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            {
                                showTutorialView(
                                    this@HomeFragment.view?.findViewById<RecyclerView>(R.id.info_list)?.getChildAt(0),
                                    true
                                )
                            },
                            100
                        )
                    } else {
                        User.current?.tutorialNewMonuMAIs = true
                        User.current?.tutorialLatestMonuMAIs = true
                        User.current?.tutorialQuiz = true
                        if (activity is MainActivity) {
                            (activity as MainActivity).tutorialRunning = false
                            // Ask permissions
                            Handler(Looper.getMainLooper()).postDelayed(
                                {
                                    (activity as MainActivity).requestPermissions()
                                },
                                300
                            )
                        }
                    }
                    User.current?.save()
                }
            })
    }
}
