/*
 * Builds a fixed list of four topic cards, each holding the text of a raw resource read as UTF-8
 * during onCreate, and shows them in a RecyclerView through HomeInfoItemAdapter. Taps come back
 * through an inline listener that chooses a target from the card. Link cards either open
 * FavoriteArtProportionsActivity or pass their content to an ACTION_VIEW intent. Other cards open
 * ArtStyleActivity with the card text and a list of linked texts. Every navigation runs inside
 * ViewUtils.preventDoubleAction, and onCreate queues ViewUtils.resetPreventTime on the main looper
 * for 300 ms later.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.HomeInfoItemAdapter
import es.jalbelor.monumai.models.IOUtils
import es.jalbelor.monumai.models.InfoItem
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.fragments.HomeFragment
import java.nio.charset.StandardCharsets

class SubsectionActivity : AppCompatActivity() {

    /**
     * The home (up arrow) item triggers onBackPressed, and control still falls through to super,
     * so the returned value is whatever the base class decides.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subsection)

        // Both calls use safe calls, so if the theme supplies no support action bar the up arrow
        // is simply not shown.
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)

        // All four resources are read synchronously while the activity is being created. Each
        // colour is parsed from a fixed hex literal, which gives every card its accent colour.
        val infoList: ArrayList<InfoItem> = arrayListOf(
            InfoItem("Arte", "Acércate a los grandes estilos arquitectónicos",
                IOUtils.toCharSequence(resources.openRawResource(R.raw.arte),
                    StandardCharsets.UTF_8),
                false, R.mipmap.art, Color.parseColor("#f08289")),
            InfoItem("Matemáticas", "Matemáticas en nuestra cultura científica y vital",
                IOUtils.toCharSequence(resources.openRawResource(R.raw.math), StandardCharsets.UTF_8),
                false, R.mipmap.geometry, Color.parseColor("#44c7c5")),
            InfoItem("Inteligencia Artificial", "Inteligencia Artificial con Arte",
                IOUtils.toCharSequence(resources.openRawResource(R.raw.ia), StandardCharsets.UTF_8),
                false, R.mipmap.brain, Color.parseColor("#F3A267")),
            InfoItem("Ciencia Ciudadana", "Investigación científica para todos",
                IOUtils.toCharSequence(resources.openRawResource(R.raw.citizen),
                    StandardCharsets.UTF_8),
                false, R.mipmap.search, Color.parseColor("#6AC82C"))
        )

        val infoListView = findViewById<RecyclerView>(R.id.info_list)

        with(infoListView) {
            // LinearLayoutManager with only a context lays the cards out in a single vertical
            // list.
            layoutManager =
                LinearLayoutManager(this@SubsectionActivity)

            adapter =
                HomeInfoItemAdapter(
                    infoList,
                    object : HomeFragment.OnInfoListFragmentInteractionListener {
                        // The expression body is a when over isLink. Every branch ends in a
                        // Unit-returning block, which satisfies the listener's return type.
                        override fun onListFragmentInteraction(item: InfoItem) = when (item.isLink) {
                            // Link contents are either an internal marker (":Intent", ":Section") or a URL
                            true -> when {
                                // Matching is by prefix, so any text after the marker is ignored.
                                // The ":Intent" and ":Section" markers currently open the same
                                // activity.
                                item.content.startsWith(":Intent") -> { ViewUtils.preventDoubleAction {
                                    startActivity(Intent(this@SubsectionActivity,
                                        FavoriteArtProportionsActivity::class.java))
                                }}
                                item.content.startsWith(":Section") -> { ViewUtils.preventDoubleAction {
                                    startActivity(Intent(this@SubsectionActivity,
                                        FavoriteArtProportionsActivity::class.java))
                                }}
                                else -> ViewUtils.preventDoubleAction {
                                    // Any link content without a marker is turned into a String
                                    // and parsed as a URI for the system to open. If no installed
                                    // app handles that URI, startActivity throws
                                    // ActivityNotFoundException.
                                    startActivity(Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(item.content.toString())
                                    ))
                                }

                            }
                            false -> {
                                // The intent is built on every tap, before preventDoubleAction is
                                // consulted. For the art card, this means the six style texts are
                                // read again even when the launch is suppressed.
                                val intent = Intent(
                                    this@SubsectionActivity,
                                    ArtStyleActivity::class.java
                                )
                                    .putExtra(ArtStyleActivity.ARG_NAME, item.title)
                                    .putExtra(ArtStyleActivity.ARG_CONTENTS, item.content)
                                    .apply {
                                        // The branch is chosen by icon. Only the card using
                                        // R.mipmap.art gets style links. For example,
                                        // "Matemáticas" uses R.mipmap.geometry, so it receives
                                        // empty link and name lists rather than missing extras.
                                        if (item.logoId != R.mipmap.art) {
                                            putExtra(
                                                ArtStyleActivity.ARG_LINKS,
                                                ArrayList<CharSequence>()
                                            )
                                            putExtra(
                                                ArtStyleActivity.ARG_LINK_NAMES,
                                                ArrayList<String>()
                                            )
                                        } else {
                                            // A links title is supplied only in the art branch, so
                                            // the other cards send no ARG_LINKS_TITLE extra.
                                            putExtra(ArtStyleActivity.ARG_LINKS_TITLE,
                                                "Estilos artísticos")
                                            // This list and ARG_LINK_NAMES are paired by index.
                                            // Entry 0 (hispanomusulman) matches MUSULMAN, and
                                            // entry 5 (neoclasico) matches NEOCLASICO, so adding
                                            // or reordering an entry in one list requires the same
                                            // change in the other.
                                            putExtra(ArtStyleActivity.ARG_LINKS, arrayListOf(
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.hispanomusulman), StandardCharsets.UTF_8),
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.gotico), StandardCharsets.UTF_8),
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.mudejar), StandardCharsets.UTF_8),
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.renacentista), StandardCharsets.UTF_8),
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.barroco), StandardCharsets.UTF_8),
                                                IOUtils.toCharSequence(this@SubsectionActivity.resources.openRawResource(R.raw.neoclasico), StandardCharsets.UTF_8)
                                            ))
                                            // Enum .name yields the constant's identifier, so the
                                            // strings passed here are exactly "MUSULMAN", "GOTICO"
                                            // and so on.
                                            putExtra(
                                                ArtStyleActivity.ARG_LINK_NAMES, arrayListOf(
                                                    PictureItem.ArtStyle.MUSULMAN.name,
                                                    PictureItem.ArtStyle.GOTICO.name,
                                                    PictureItem.ArtStyle.MUDEJAR.name,
                                                    PictureItem.ArtStyle.RENACENTISTA.name,
                                                    PictureItem.ArtStyle.BARROCO.name,
                                                    PictureItem.ArtStyle.NEOCLASICO.name
                                                )
                                            )
                                        }
                                    }
                                // The launch is wrapped the same way as the link branches, so
                                // every tap target goes through one shared guard.
                                ViewUtils.preventDoubleAction {
                                    startActivity(intent)
                                }
                            }
                        }

                    })
        }

        // The reset is posted rather than called directly, so it runs after onCreate returns and
        // 300 ms have passed. The callback is never removed, so it still runs if the activity
        // finishes within that window.
        Handler(Looper.getMainLooper()).postDelayed({ ViewUtils.resetPreventTime() }, 300)
    }
}
