/*
 * Connects the price-reminder fragment to the shared PriceRemindCache singleton. The presenter
 * registers itself as the cache's callback in onCreate and only then starts loading in
 * onViewCreated, so load results reach it; the cache reports back through onRemindReady or
 * onRemindEmpty, which refresh the list or show the error view.
 */
package app.dorsara;

import android.os.Bundle;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.item.PriceRemindBook;
import com.torbedor.iReader.bookshelf.manager.PriceRemindCache;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

public class PriceRemindPresenter extends FragmentPresenter<PriceRemindFragment>
        implements PriceRemindCache.RemindCallback {

    public PriceRemindPresenter(PriceRemindFragment fragment) {
        super(fragment);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PriceRemindCache.getInstance().setCallback(this);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        PriceRemindCache.getInstance().loadRemindBatches();
    }

    /**
     * Reads straight from the cache singleton on each call rather than keeping its own list.
     */
    public List<PriceRemindBook> getRemindBooks() {
        return PriceRemindCache.getInstance().getResultBooks();
    }

    @Override
    public void onRemindReady() {
        // Callbacks may arrive after the view is gone, so the view is touched only while attached.
        if (isViewAttached()) {
            getView().hideError();
            getView().refreshList();
        }
    }

    @Override
    public void onRemindEmpty(String errorMsg) {
        if (isViewAttached()) {
            getView().showError();
        }
    }
}
