/*
 * Reads the serialized list from the "items" extra and shows it in a two-column grid through
 * NewsItemAdapter. A tap on an item opens PhotoPreviewActivity with that item and isDetailed set
 * to true. A missing extra, or one that is not an ArrayList, gives an empty grid instead of a
 * crash.
 */
package es.jalbelor.monumai.views.activities

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.jalbelor.monumai.R
import es.jalbelor.monumai.adapters.NewsItemAdapter
import es.jalbelor.monumai.models.PictureItem
import es.jalbelor.monumai.utils.ViewUtils
import es.jalbelor.monumai.views.fragments.UserFragment

/**
 * Grid with every MonuMAI of a home category, handed in the "items" extra; a tap opens its detail.
 */
class MonumaisActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monumais)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The cast checks only the list type, not its elements, which is why the unchecked warning
        // is suppressed.
        @Suppress("UNCHECKED_CAST")
        val items = intent.getSerializableExtra("items") as? ArrayList<PictureItem> ?: arrayListOf()

        // Without the list view, nothing is set up and the screen stays empty.
        findViewById<RecyclerView>(R.id.monumaisList)?.apply {
            layoutManager = GridLayoutManager(this@MonumaisActivity, 2)
            adapter = NewsItemAdapter(items.toTypedArray(), object : UserFragment.OnListFragmentInteractionListener {
                override fun onListFragmentInteraction(item: PictureItem) {
                    // The double-tap guard, so quick repeated taps start only one preview.
                    ViewUtils.preventDoubleAction {
                        val intent = Intent(this@MonumaisActivity, PhotoPreviewActivity::class.java)
                        // PictureItem travels as a Serializable extra, so the preview gets a copy
                        // of the item.
                        intent.putExtra("item", item)
                        intent.putExtra("isDetailed", true)
                        startActivity(intent)
                    }
                }
            })
        }
    }
}
