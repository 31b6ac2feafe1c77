package net.daldetra.android.controller.home

import android.view.View
import com.sothree.slidinguppanel.SlidingUpPanelLayout

/** A controller that HomeController shows in its panel and that reports its height. */
interface PanelHost {
    val isExpanded: Boolean
    val scrollView: ScrollableContent?
    val offset: Int
    val panelState: SlidingUpPanelLayout.PanelState get() = SlidingUpPanelLayout.PanelState.COLLAPSED
    val peekHeight: Int get() = offset
    val anchorOffset: Float get() = 1f
    fun onSlide(slideOffset: Float)
    fun getRootView(): View?
    fun setListener(listener: PanelListener?)
}

interface PanelListener {
    fun onPeekHeightChanged(height: Int)
}

/** Hosts a child controller and hears when its height changes. */
interface ParentController {
    fun onChildOffsetChanged(offset: Int)
}

interface ChildController {
    val parentController: ParentController?
    fun attachParent(parent: ParentController?)
}
