/*
 * Base for popup presenters managed by PresenterManager: register enqueues the presenter there and
 * unregister dismisses it, while subclasses supply the visibility check, show and hide, priority
 * and expiry.
 */
package app.presenter;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import callback.ChapPackRequestTask;

import java.lang.ref.WeakReference;

abstract public class BasePresenter2<T extends BaseFragment> implements ChapPackRequestTask {

    /**
     * Weak so a queued presenter does not keep its fragment alive; once the fragment is collected,
     * getFragment returns null and PresenterManager drops the presenter.
     */
    private WeakReference<BaseFragment> fragmentRef;

    public BasePresenter2(T fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void register() {
        PresenterManager.getInstance().enqueue(this);
    }

    @Override
    public void unregister() {
        PresenterManager.getInstance().dismiss(this);
    }

    @Override
    public T getFragment() {
        return fragmentRef == null ? null : (T)fragmentRef.get();
    }

    @Override
    public abstract boolean canShow();

    @Override
    public abstract void   show();

    @Override
    public abstract void   hide();

    @Override
    public abstract int    getPriority();

    @Override
    public abstract boolean isExpired();
}
