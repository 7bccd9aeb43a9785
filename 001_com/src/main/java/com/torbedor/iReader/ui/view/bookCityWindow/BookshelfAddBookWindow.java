/*
 * Builds the shelf's CommonWindow from the channel data in BackupStore, attaches it hidden over
 * the fragment's activity, and registers it with BookCityWindowManager as type 1. The window
 * becomes visible in reveal, either at once or after its page load is reported through state 1. If
 * the shelf is not in front at that moment, pending is set and resumeIfPending shows it later.
 * State 4 removes the view, clears the current window and notifies the dismiss listener.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.Platform.msg.channel.BackupStore;

import java.lang.ref.WeakReference;

/**
 * The shelf's book-city window, built from the channel data "10" (or "10oduf" for an old user's
 * first show) and shown at most once a day. A window whose page loads while the shelf is not in
 * front waits until resumeIfPending.
 */
public class BookshelfAddBookWindow {

    /**
     * The key under which BookCityWindowManager keeps this window, so a newer shelf window
     * replaces an older one.
     */
    private static final int WINDOW_TYPE = 1;

    /**
     * A weak reference, so an open window does not keep a destroyed fragment alive.
     */
    private final WeakReference<Fragment> fragmentRef;
    private WindowDismissListener listener;
    private CommonWindow window;
    /**
     * Set when a page loaded while the shelf was not resumed and visible.
     */
    private boolean pending;

    public BookshelfAddBookWindow(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public void setListener(WindowDismissListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the "10oduf" page hidden and shows the window once it has loaded.
     */
    public void loadAndShow() {
        open("10oduf", true);
    }

    /**
     * Shows the "10" window at once, if its data names a page.
     */
    public void showIfValid() {
        open("10", false);
    }

    public void resumeIfPending() {
        // Does nothing unless a loaded window is still waiting to be shown.
        if (pending && window != null) {
            pending = false;
            reveal();
        }
    }

    public boolean isViewShown() {
        return window != null && window.isShown();
    }

    public boolean handleBackKey() {
        if (!isViewShown()) {
            return false;
        }
        // Closing goes through the manager, so the type-1 mapping is cleared before the hide
        // animation.
        BookCityWindowManager.getInstance().removeWindow(WINDOW_TYPE, window);
        return true;
    }

    private void open(String key, boolean waitForLoad) {
        Fragment fragment = fragmentRef.get();
        Activity activity = fragment == null ? null : fragment.getActivity();
        String data = BackupStore.getInstance().getData(key);
        // Nothing is built without an activity to attach to or without stored data for the key.
        if (activity == null || TextUtils.isEmpty(data)) {
            return;
        }
        WindowConfig config = new WindowConfig();
        config.parse(data);
        // Data that names neither a URL nor inline HTML produces no window.
        if (TextUtils.isEmpty(config.url) && TextUtils.isEmpty(config.html)) {
            return;
        }
        final CommonWindow commonWindow = new CommonWindow(activity);
        boolean noTitle = TextUtils.isEmpty(config.title);
        commonWindow.setShowMask(config.mask);
        commonWindow.setDismissByTouchMask(config.maskClose);
        commonWindow.setPenetrateMask(config.maskTransparent);
        // With a title the bar is always shown; without one it appears only to hold the close
        // button.
        commonWindow.setShowTitleBar(noTitle ? config.isClose : true);
        commonWindow.setShowCloseBtn(config.isClose);
        commonWindow.setSize(config.size);
        commonWindow.setShowTitle(!noTitle, config.title);
        commonWindow.setIClickCloseIconListener(new CloseIconListener() {
            @Override
            public void onCloseClick() {
                BookCityWindowManager.getInstance().removeWindow(WINDOW_TYPE, commonWindow);
            }
        });
        commonWindow.setAnimationListener(new WindowAnimationListener() {
            @Override
            public void onStateChange(int type) {
                // State 1 comes from the first page load. The check ignores reports from a window
                // that has since been replaced, and from one already shown.
                if (type == 1 && window == commonWindow && !isViewShown()) {
                    Fragment f = fragmentRef.get();
                    // The window is revealed only while the shelf is resumed and visible;
                    // otherwise it waits for resumeIfPending.
                    if (f != null && f.isResumed() && f.isVisible()) {
                        reveal();
                    } else {
                        pending = true;
                    }
                } else if (type == 4) {
                    // State 4 arrives after the hide animation, or at once for a window that was
                    // never on screen.
                    onClosed(commonWindow);
                }
            }
        });
        if (!TextUtils.isEmpty(config.html)) {
            // Inline HTML is preferred over the URL when both are present.
            commonWindow.getWebView().loadDataWithBaseURL(null, config.html, "text/html", "utf-8", null);
        } else {
            commonWindow.getWebView().loadUrl(config.url);
        }
        window = commonWindow;
        // The window starts GONE and is attached at full size; only reveal makes it visible.
        commonWindow.setVisibility(ViewGroup.GONE);
        activity.addContentView(commonWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Registering may dismiss an older type-1 window that is still open.
        BookCityWindowManager.getInstance().addWindow(WINDOW_TYPE, commonWindow);
        // Without waiting, the window is shown before its page loads; the later state 1 then finds
        // it shown and does not reveal it again.
        if (!waitForLoad) {
            reveal();
        }
    }

    private void reveal() {
        window.setVisibility(ViewGroup.VISIBLE);
        // The day is marked as shown only when the window really appears.
        BookCityWindowUtil.setShownToday();
        window.startShowAnimation();
    }

    private void onClosed(CommonWindow closed) {
        // The view is detached from the activity whatever window it is.
        ViewGroup parent = (ViewGroup) closed.getParent();
        if (parent != null) {
            parent.removeView(closed);
        }
        // Only the current window clears the state and tells the listener, so a replaced window's
        // late close leaves a newer window untouched.
        if (window == closed) {
            window = null;
            pending = false;
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }
}
