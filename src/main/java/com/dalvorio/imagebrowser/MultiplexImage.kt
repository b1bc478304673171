package com.dalvorio.imagebrowser

/**
 * One image for the browser: tPath is a local path or a URL, type 1 is a plain image; isLoading
 * makes ViewPageAdapter show it through the placeholder view while it loads.
 */
class MultiplexImage(val tPath: String?, val type: Int) {
    /**
     * Mutable, so an image can change state after it is handed to the browser.
     */
    var isLoading = false
}
