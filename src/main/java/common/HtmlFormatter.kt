/*
 * Turns an HTML string into styled text using the legacy parsing mode.
 */
package common

import android.text.Html
import android.text.Spanned

object HtmlFormatter {
    fun fromHtml(html: String): Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
}
