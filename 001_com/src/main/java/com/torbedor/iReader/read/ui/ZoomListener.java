package com.torbedor.iReader.read.ui;

/**
 * Listener that a zoomable image view (AbsZoomView) holds for its zoom changes. No caller asks
 * anything of it yet, so it declares no methods.
 */
public interface ZoomListener {
}
