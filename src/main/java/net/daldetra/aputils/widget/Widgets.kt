/*
 * Holds two views: a plain LinearLayout subclass, and a text view that rewrites web links so that
 * taps reach an AppLinkProcessor instead of being handled by the link itself.
 */
package net.daldetra.aputils.widget

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import links.AppLinkProcessor

class ExpandablePanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)

/** Text whose web links are tappable; a tapped link goes to the AppLinkProcessor. */
class LinkTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var processor: AppLinkProcessor? = null

    init {
        // LinkMovementMethod is what delivers taps to the ClickableSpans added in setText.
        movementMethod = LinkMovementMethod.getInstance()
    }

    fun setAppLinkProcessor(processor: AppLinkProcessor?) {
        this.processor = processor
    }

    /**
     * Every setText runs Linkify on the new text, then swaps each URLSpan for a ClickableSpan over
     * the same range, so a tap calls processLink with that URL. Null text becomes empty.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        val spannable = SpannableString(text ?: "")
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            val link = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // With no processor set, the tap does nothing.
                    processor?.processLink(span.url)
                }
            }
            spannable.setSpan(link, spannable.getSpanStart(span), spannable.getSpanEnd(span), 0)
            spannable.removeSpan(span)
        }
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
