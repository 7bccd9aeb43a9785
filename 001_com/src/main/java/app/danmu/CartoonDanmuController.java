/*
 * Drives danmu on the page views of an attached container, which may be a CartoonListView or a
 * CartoonViewPager. attach stores the container, starts a background HandlerThread whose handler
 * loads danmu for list adapter items, applies the reader-config switch and schedules rescans of
 * the children. updateVisibleItems works out from child and container bounds which pages are on
 * screen, enables zoom on them and, in mode 0 on a list, queues one load message per visible
 * position. setState and setDanmuVisibility push the mode, switch and visibility onto each child's
 * ZoomImageView. The static timer methods post and cancel fixed message codes on the app's current
 * handler. releasePages tears the thread down, so attach must run again before loads can be
 * queued.
 */
package app.danmu;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cartoon.CartoonPaintHead;
import com.torbedor.iReader.cartoon.ui.CartoonPageAdapter;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.List;

public class CartoonDanmuController {
    public static final int STATE_NONE = -1;
    public static final int STATE_CURRENT = 1;
    public static final int STATE_NEXT = 2;
    /**
     * Used by showGuide and scheduleGuide as the lifetime of the guide popup: 5 * 1000 = 5000 ms.
     */
    public static final long GUIDE_DELAY_MS = 5 * 1000L;

    private CartoonPaintHead.PageInfo callback;
    private ViewGroup container;
    private boolean enabled;
    private HandlerThread handlerThread;
    private Handler handler;
    private GuideUI guideUI;
    private int guideFlags;
    private int mode;
    private long guideShownTime;
    /**
     * The message code handled by the background handler; msg.obj carries the adapter position as
     * a boxed Integer.
     */
    private static final int MSG_UPDATE_ITEM = 272;
    private int danmuVisibility = View.VISIBLE;

    public void attach(ViewGroup container) {
        this.container = container;
        // The thread and handler are created once, and later attach calls reuse them until
        // releasePages quits them and sets both to null.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_UPDATE_ITEM) {
                        // The container is read when the message is handled, not when it was sent,
                        // so if a new container is attached in between, the position is looked up
                        // in the new one.
                        ViewGroup current = CartoonDanmuController.this.container;
                        if (current instanceof CartoonListView && ((CartoonListView) current).getAdapter() != null) {
                            int position = (int) msg.obj;
                            CartoonPaintHead.PageInfo page = (CartoonPaintHead.PageInfo) ((CartoonListView) current).getAdapter().getItem(position);
                            if (page != null) {
                                // This runs on the background thread and passes the current config
                                // switch, so a load reflects the setting at handling time.
                                page.loadDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
                            }
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }
        // Danmu stay as the user set them in the reader config; setState returns early when mode
        // and that setting are unchanged.
        postUpdate();
        setState(mode, ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened());
        if (container != null) {
            // Runs after postUpdate's 300 ms pass. It also reads the container field when it runs,
            // so it scans whichever container is attached at that moment.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateVisibleItems(CartoonDanmuController.this.container.getChildCount());
                }
            }, 700);
        }
    }

    public void setCallback(CartoonPaintHead.PageInfo callback) {
        this.callback = callback;
    }

    /**
     * The position becomes the new mode while the switch is kept. For example, setPosition(2) with
     * enabled true makes setState pass true as the first argument of setDanmuHidden on every page
     * view.
     */
    public void setPosition(int position) {
        setState(position, enabled);
    }

    public void setEnabled(boolean enable) {
        setState(mode, enable);
    }

    /**
     * Scans child indices 0 to visibleCount - 1 and casts each child to CartoonPageView, so every
     * child in that range must be one.
     */
    public void updateVisibleItems(int visibleCount) {
        if (container == null || visibleCount <= 0) {
            return;
        }

        for (int i = 0; i < visibleCount; i++) {
            CartoonPageView page = (CartoonPageView) container.getChildAt(i);
            if (page == null) {
                continue;
            }

            // getZoomLevel is added to the top as the page's lower edge. A page counts as visible
            // if its lower edge falls in (top, bottom], its top falls in [top, bottom), or it
            // spans the whole container. Example: container 0..1000, page top -300 with 500 gives
            // lower edge 200, so it is visible; page top 1000 with 500 fails all three tests.
            if ((page.getTop() + page.getZoomLevel() > container.getTop() && page.getTop() + page.getZoomLevel() <= container.getBottom())
                    || (page.getTop() < container.getBottom() && page.getTop() >= container.getTop())
                    || (page.getTop() <= container.getTop() && page.getTop() + page.getZoomLevel() >= container.getBottom())) {
                page.setZoomEnabled(true);
                if (container instanceof CartoonListView && ((CartoonListView) container).getAdapter() != null) {
                    // Loads are queued only in mode 0; in other modes visible pages just get zoom
                    // enabled.
                    if (mode == 0) {
                        int firstVisibleItem = ((CartoonListView) container).getFirstVisiblePosition();
                        Message msg = Message.obtain();
                        msg.what = MSG_UPDATE_ITEM;
                        // Child index i maps to adapter position first visible + i. For example,
                        // first visible 4 and i 2 give position 6.
                        msg.obj = firstVisibleItem + i;

                        // After releasePages the handler is null, and the message is dropped.
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                }
            } else {
                page.setZoomEnabled(false);
            }
        }
    }

    public void refresh(boolean forceRefresh) {
        // Does nothing unless forceRefresh is true.
        if (!forceRefresh) {
            return;
        }
        if (container instanceof CartoonListView) {
            int firstVisibleItem = ((CartoonListView) container).getFirstVisiblePosition();
            int visibleCount = container.getChildCount();
            // Covers the positions first visible through first visible + childCount - 1. For
            // example, 4 with 3 children sends 4, 5 and 6.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleCount; i++) {
                Message msg = Message.obtain();
                msg.what = MSG_UPDATE_ITEM;
                msg.obj = i;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        } else if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper adaper = (CartoonPagerAdaper) ((CartoonViewPager) container).getPagerAdapter();
            if (adaper != null) {
                // A pager has no background load here; the current page view is rebound with the
                // stored callback instead.
                adaper.bindPageView(callback, adaper.getCurrentPageView());
            }
        }
    }

    public void showMessage(String message) {
        if (callback != null) {
            callback.loadDanmuFile(message);
        }
    }

    public void dismissLoading() {
        // The global progress dialog is cancelled even when no callback is set.
        APP.cancelProgressDialog();
        if (callback != null) {
            callback.releaseDanmu();
        }
    }

    public CartoonPaintHead.PageInfo getCallback() {
        return callback;
    }

    public void setState(int mode, boolean enabled) {
        // Returns early when both values are unchanged. The fields are stored before the container
        // check, so a state set before attach is kept, and the setState call in attach then
        // returns early if it matches.
        if (this.mode == mode && this.enabled == enabled) {
            return;
        }
        this.mode = mode;
        this.enabled = enabled;
        if (container == null) {
            return;
        }

        // Cancels the 920027 and 920029 messages before the page views are updated.
        removeShowTimers();
        //根据模式和弹幕开关设置各页弹幕的隐藏状态
        for (int i = 0; i < container.getChildCount(); i++) {
            if (!(container.getChildAt(i) instanceof CartoonPageView)) {
                continue;
            }
            ZoomImageView image = (ZoomImageView) container.getChildAt(i).
                    findViewById(R.id.cartoon_viewpager_item_iv);
            if (image != null) {
                // The first argument is true for any mode other than 0 and STATE_NONE; the second
                // argument is the inverse of the switch.
                image.setDanmuHidden(mode != 0 && mode != STATE_NONE, !enabled);
            }
        }
    }

    public void postUpdate() {
        if (container != null) {
            // After 300 ms, resets the scale of every CartoonPageView child, then rescans all
            // children so zoom and loads match the reset layout.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (!(container.getChildAt(i) instanceof CartoonPageView)) {
                            continue;
                        }
                        ((CartoonPageView) container.getChildAt(i)).resetScale();
                    }
                    updateVisibleItems(container.getChildCount());
                }
            }, 300);
        }
    }

    /**
     * Either adapter may be null, and a null page list counts as empty. Each non-null page has its
     * danmu cleared.
     */
    public void releasePages(CartoonPageAdapter adapter, CartoonPagerAdaper adaper) {
        if (adapter != null) {
            List<CartoonPaintHead.PageInfo> listItem = adapter.getPages();
            int count = listItem == null ? 0 : listItem.size();
            for (int i = 0; i < count; i++) {
                CartoonPaintHead.PageInfo page = listItem.get(i);
                if (page != null) {
                    page.clearDanmu();
                }
            }
        }

        if (adaper != null) {
            List<CartoonPaintHead.PageInfo> list = adaper.getPages();
            int count = list == null ? 0 : list.size();
            for (int i = 0; i < count; i++) {
                CartoonPaintHead.PageInfo page1 = list.get(i);
                if (page1 != null) {
                    page1.clearDanmu();
                }
            }
        }

        // Once this has run, handler and handlerThread are null, so updateVisibleItems and refresh
        // send nothing until attach creates a new thread.
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public int getMode() {
        return mode;
    }

    public void setDanmuVisibility(int visibility) {
        // Without a container the call is dropped and danmuVisibility is left unchanged, so a
        // value set before attach is not remembered.
        if (container == null || danmuVisibility == visibility) {
            return;
        }
        danmuVisibility = visibility;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (!(container.getChildAt(i) instanceof CartoonPageView)) {
                continue;
            }
            ZoomImageView image = (ZoomImageView) container.getChildAt(i).
                    findViewById(R.id.cartoon_viewpager_item_iv);
            if (image != null) {
                image.setDanmuVisibility(danmuVisibility);
            }
        }
    }

    public void showGuide(Activity activity, View anchor, int flag) {
        // Once the "guide_long_press_hide_danmu" preference is true, no guide is shown and no
        // flags are collected.
        boolean hiddenDanmuGuideShown = SPHelperTemp.getInstance().getBoolean("guide_long_press_hide_danmu", false);
        if (hiddenDanmuGuideShown) {
            return;
        }

        // Flags accumulate across calls, and the guide appears only once both bit 1 and bit 2 have
        // been passed, in either order. For example, showGuide(..., 1) then showGuide(..., 2)
        // gives 3 and shows it.
        guideFlags |= flag;
        boolean canGuide = ((guideFlags & 1) == 1) && ((guideFlags & 2) == 2);
        if (canGuide) {
            if (guideUI == null) {
                guideUI = new GuideUI();
            }

            guideUI.postShow(activity, anchor, "guide_long_press_hide_danmu");
            // Records the show time so scheduleGuide can work out the time left of the 5000 ms.
            guideShownTime = System.currentTimeMillis();
            scheduleGuideHide(GUIDE_DELAY_MS);
        }
    }

    public void scheduleGuide(boolean isPage) {
        if (isPage) {
            // For example, if the guide was shown 2000 ms ago the hide is rescheduled for 3000 ms.
            // If it was shown 7000 ms ago the result is -2000, which is clamped to 0 and hides the
            // guide at once.
            long remainTime = GUIDE_DELAY_MS - (System.currentTimeMillis() - guideShownTime);
            scheduleGuideHide(remainTime >= 0 ? remainTime : 0);
        } else {
            scheduleGuideHide(0);
        }
    }

    public void cancelGuide() {
        scheduleGuideHide(0);
    }

    public void scheduleGuideHide(long delay) {
        // A positive delay replaces any pending 920031 message on APP with a new one. Zero cancels
        // the pending message and dismisses a showing guide directly.
        if (delay > 0) {
            APP.removeMessage(920031);
            APP.sendEmptyMessage(920031, delay);
        } else {
            APP.removeMessage(920031);
            if (guideUI != null && guideUI.isShowing()) {
                guideUI.dismiss();
            }
        }
    }

    public static void startGuideTimers() {
        // All four codes are cleared first, so repeated calls never stack. Then 920027 fires after
        // the system long-press timeout and 920029 fires 200 ms after that.
        removeAllTimers();
        APP.getCurrHandler().sendEmptyMessageDelayed(920027,
                ViewConfiguration.getLongPressTimeout());
        APP.getCurrHandler().sendEmptyMessageDelayed(920029,
                ViewConfiguration.getLongPressTimeout() + 200);
    }

    public static void stopGuideTimers() {
        // Cancels the delayed pair and sends 920028 and 920030 immediately.
        removeAllTimers();
        APP.getCurrHandler().sendEmptyMessage(920028);
        APP.getCurrHandler().sendEmptyMessage(920030);
    }

    public static void removeAllTimers() {
        // Cancels both pairs: 920027/920029 and 920028/920030.
        removeShowTimers();
        removeHideTimers();
    }

    public static void removeShowTimers() {
        APP.getCurrHandler().removeMessages(920027);
        APP.getCurrHandler().removeMessages(920029);
    }

    public static void removeHideTimers() {
        APP.getCurrHandler().removeMessages(920028);
        APP.getCurrHandler().removeMessages(920030);
    }
}
