/*
 * Implementations are driven from outside: the queue polls canShow, isExpired and getPriority and
 * calls show and hide, while register and unregister move the popup in and out.
 */
package callback;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A popup that waits its turn in PresenterManager's queue: it joins and leaves the queue, and the
 * manager asks whether and when it may show, by priority (lower first).
 */
public interface ChapPackRequestTask {
    void register();

    void unregister();

    BaseFragment getFragment();

    boolean canShow();

    void show();

    void hide();

    int getPriority();

    boolean isExpired();
}
