package pc

/** Panel content that scrolls inside the panel. */
interface ScrollableContent
