/*
 * Immutable holder for one info entry: texts, a link flag, a logo id and colors, with white text
 * by default.
 */
package es.jalbelor.monumai.models

import android.graphics.Color

data class InfoItem(val title: String,
                    val description: String,
                    val content: CharSequence,
                    val isLink: Boolean,
                    val logoId: Int,
                    val backgroundColor: Int,
                    val textColor: Int = Color.WHITE)
