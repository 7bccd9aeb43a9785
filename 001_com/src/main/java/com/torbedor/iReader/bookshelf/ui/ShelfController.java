/*
 * Wraps the one fragment given at construction. Each query forwards to it at call time, so the
 * answers follow its current state.
 */
package com.torbedor.iReader.bookshelf.ui;

/**
 * What the shelf grids ask of the shelf screen during a drag: whether its mode animation is
 * running, a mode change when the floating cover goes away, and who hears that the open folder
 * has been dismissed.
 */
public class ShelfController {

	private final BookShelfFragment fragment;
	/**
	 * Package-private: the setter writes it, and classes of this package read it.
	 */
	ShelfCallbacks.IOnGridFolderDismissListener folderDismissListener;

	public ShelfController(BookShelfFragment fragment) {
		this.fragment = fragment;
	}

	/** While the shelf mode animates, the grids take no touches. */
	public boolean shouldInterceptTouch() {
		return fragment.isModeAnimating();
	}

	/** The grid does not auto-scroll while the header is being pulled. */
	public boolean canScroll() {
		return !fragment.isHeadPulling();
	}

	public void changeShelfMode(BookShelfFragment.ShelfMode mode, BookImageView view, BookShelfFragment.AnimationCallback callback) {
		// The view and the callback go through to switchShelfMode unchanged.
		fragment.switchShelfMode(mode, view, callback);
	}

	public void setGridFolderDismissListener(ShelfCallbacks.IOnGridFolderDismissListener listener) {
		folderDismissListener = listener;
	}
}
