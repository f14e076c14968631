/*
 * Reads a whole stream as text in the given charset and parses it as HTML into a styled
 * CharSequence.
 */
package es.jalbelor.monumai.models

import androidx.core.text.HtmlCompat
import java.io.InputStream
import java.nio.charset.Charset

class IOUtils {
    companion object {
        fun toCharSequence(ins: InputStream, charset: Charset): CharSequence{
            val text = ins.bufferedReader(charset).readText()
            return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }
}
