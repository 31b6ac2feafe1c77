package net.daldetra.android.controller.home

/** Panel content that scrolls inside the panel. */
interface ScrollableContent
