/*
 * Queues popup presenters and shows at most one at a time as the current popup. Presenters enter
 * through enqueue and leave through dismiss; showNext and dismissCurrent pick the queued presenter
 * with the lowest priority value. A picked presenter is shown only if canShow passes its checks on
 * the fragment, global dialogs, the selected tab, the top fragment and the guide, and then the
 * presenter's own check.
 */
package app.presenter;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.globalDialog.PhoneTimeTipHelper;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import callback.ChapPackRequestTask;

import java.util.ArrayList;
import java.util.List;

public class PresenterManager {

    private static PresenterManager INSTANCE = new PresenterManager();

    public static PresenterManager getInstance() {
        return INSTANCE;
    }

    public PresenterManager() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private List<ChapPackRequestTask> queue = new ArrayList<>();//PopupQueue
    private ChapPackRequestTask current;        //current is null. no popup. otherwise, there is one popup, may in the queue or not.
    private boolean          busy; //forced busy status

    /**
     * With nothing current, delegates to dismissCurrent to pick from the queue; otherwise calls
     * show on the current popup again unless it reports expired, without rechecking canShow.
     */
    public void showNext() {
        if (current == null) {
            dismissCurrent();
        } else if (!current.isExpired()) {
            showPopup(current);
        }
    }

    public void dismissCurrent() {
        if (queue.size() == 0) {
            return;
        }
        ChapPackRequestTask next = pickNext();
        // The shown presenter stays in the queue; a presenter that fails canShow is dropped and is
        // not retried until enqueued again.
        if (next != null && canShow(next)) {
            next.show();
            current = next;
        } else if (next != null) {
            queue.remove(next);
        }
    }

    public boolean hasPending() {
        return queue.size() != 0;
    }

    /**
     * Shows unconditionally; a null argument just clears current.
     */
    public void showPopup(ChapPackRequestTask push) {
        if (push == null) {
            current = null;
            return;
        }
        push.show();
        current = push;
    }

    public void enqueue(ChapPackRequestTask presenter) {
        if (presenter == null) {
            return;
        }
        // Duplicate enqueues are ignored, but the show attempt below still runs.
        if (!queue.contains(presenter)) {
            queue.add(presenter);
        }

        // With a popup already current, the presenter waits in the queue until showNext or
        // dismissCurrent picks it.
        if (current == null && canShow(presenter)) {
            showPopup(presenter);
        }
    }

    public void dismiss(ChapPackRequestTask presenter) {
        if (presenter == null) {
            return;
        }
        if (queue.contains(presenter)) {
            queue.remove(presenter);
        }
        // hide runs even for an unqueued presenter, and current is cleared only when this presenter
        // was current.
        presenter.hide();
        if (current == presenter) {
            current = null;
        }
    }

    private boolean canShow(ChapPackRequestTask presenter) {
        BaseFragment fragment = presenter.getFragment();
        // A collected fragment means the presenter can never show, so it is purged from the queue
        // here.
        if (fragment == null) {
            if (queue.contains(presenter)) {
                queue.remove(presenter);
            }
            return false;
        }

        if (GlobalFieldRely.isShowingGlobalDialog
                || PhoneTimeTipHelper.isShowing) {
            return false;
        }


        if (!MainTabConfig.isShelfSelected()) {
            return false;
        }

        Object topFragment = fragment.getCoverFragmentManager().getTopFragment();
        //top fragment is not the main tab.
        if (!(topFragment instanceof MainTabFragment)) {
            return false;
        }

        //in New User Guide, show no popup
        if (GuideUI.mShowCount != 0) {
            return false;
        }

        //the popup can show.
        return presenter.canShow();
    }

    // lowest priority value wins
    private ChapPackRequestTask pickNext() {

        ChapPackRequestTask presenter = null;
        for (ChapPackRequestTask next : queue) {
            // Strict less-than keeps the earliest queued presenter on ties: priorities 3, 1, 1
            // pick the first 1.
            if (presenter == null || next.getPriority() < presenter.getPriority()) {
                presenter = next;
            }
        }

        return presenter;
    }


    /**
     * True while a popup is current, or after setForced(true) until setForced(false).
     */
    public boolean isBusy() {
        return current != null || busy;
    }

    public void setForced(boolean set) {
        busy = set;
    }
}
