/*
 * Contract for a panel's content view, summary and slide-offset callback.
 */
package panel

import android.view.View
import details.DetailSummary

interface PanelActions {
    val panelContent: View?
    val detailSummary: DetailSummary?
    fun onPanelSlide(offset: Float)
}
