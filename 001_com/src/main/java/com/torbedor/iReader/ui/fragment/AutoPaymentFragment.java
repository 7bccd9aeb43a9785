/*
 * Shows and edits automatic recharge settings: a header tip with a link, a low-balance threshold
 * row, an amount row and a method row. A button signs up or saves changes, and a text offers to
 * close the service. An AutoPaymentPresenter, created in the constructor, holds the AutoPayBean
 * and issues sign, change, close and info requests; bindData fills the views from a bean and ends
 * the presenter's loading phase. levelFocusIndex and amountFocusIndex keep the selections seen at
 * first bind, and a signed account's button is enabled only while the choices differ from them.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AutoPayBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.AutoPaymentPresenter;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.iReader.ui.view.AutoPayDialogContent;
import com.torbedor.iReader.ui.view.AutoPaymentItem;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.AutoPayCancelContent;
import com.torbedor.iReader.ui.view.widget.AutoPayDialogItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

public class AutoPaymentFragment extends BaseFragment<AutoPaymentPresenter> implements View.OnClickListener {


    private View rootView;
    private View contentView;
    private EmptyViewGroup emptyView;
    private TitleBar titleBar;
    private Menu<PlayTrendsView> trendsMenu;
    private TextView headerHintText;
    private AlphaImageView headerHintIcon;
    private AutoPaymentItem lowPriceItem;
    private AutoPaymentItem levelItem;
    private AutoPaymentItem methodItem;
    private TextView payButton;
    private TextView cancelText;
    private ZYDialog cancelDialog;
    private ZYDialog levelDialog;
    private AutoPayDialogContent levelDialogContent;
    /**
     * Window width in pixels for both dialogs, set in onCreateView from the display width minus
     * Util.dipToPixel2(getActivity(), 25).
     */
    private int dialogWidth;
    /**
     * Baseline focus index of the threshold list; -1 means not captured yet, so the next bindData
     * records the bean's index.
     */
    private int levelFocusIndex = -1;
    /**
     * Same kind of baseline for the amount list; both are compared in updatePayButtonState.
     */
    private int amountFocusIndex = -1;

    public AutoPaymentFragment() {
        super();
        // Installs the presenter at construction, before onCreateView and the click handlers that
        // read mPresenter.
        setPresenter(new AutoPaymentPresenter(this));
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auto_payment, null);
        dialogWidth = DeviceInfor.DisplayWidth() - Util.dipToPixel2(getActivity(), 25);
        // Reset on every view creation so the first bindData on the new views captures fresh
        // baselines.
        levelFocusIndex = -1;
        amountFocusIndex = -1;
        // initViews must run first, because initTitleBar uses titleBar, which initViews looks up.
        initViews();
        initTitleBar();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a loaded bean is saved; with none, onViewStateRestored finds no key and restores
        // nothing.
        if (mPresenter != null && mPresenter.getPayBean() != null) {
            if (outState != null) {
                outState.putSerializable("autoPaymentBean", mPresenter.getPayBean());
            }
        }
    }


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("autoPaymentBean")) {
                AutoPayBean bean = (AutoPayBean) savedInstanceState.
                        getSerializable("autoPaymentBean");
                if (bean != null && mPresenter != null) {
                    // The bean goes back to the presenter before binding, so click handlers, which
                    // read the presenter's bean, see the same object the views show.
                    mPresenter.setPayBean(bean);
                    bindData(bean);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the audio play entry that initTitleBar added to the trends menu view.
        updateAudioPlayEntry(true);
    }

    private void initViews() {
        contentView = rootView.findViewById(R.id.auto_payment_content);
        emptyView = (EmptyViewGroup) rootView.findViewById(R.id.auto_payment_empty);
        titleBar = (TitleBar) rootView.findViewById(R.id.title_bar);
        headerHintText = (TextView) rootView.findViewById(R.id.header_hint_text);
        headerHintIcon = (AlphaImageView) rootView.findViewById(R.id.header_hint_icon);
        lowPriceItem = (AutoPaymentItem) rootView.findViewById(R.id.price_low);
        levelItem = (AutoPaymentItem) rootView.findViewById(R.id.auto_payment_level);
        methodItem = (AutoPaymentItem) rootView.findViewById(R.id.auto_payment_method);
        payButton = (TextView) rootView.findViewById(R.id.auto_payment_btn);
        cancelText = (TextView) rootView.findViewById(R.id.auto_payment_cancel);
        headerHintIcon.setOnClickListener(this);
        lowPriceItem.setOnClickListener(this);
        levelItem.setOnClickListener(this);
        payButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        // Starts with the content visible and the empty view hidden.
        showLoadState(true);
        emptyView.setReFetchListener(new EmptyViewGroup.ReFetchListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onReFetch() {
                if (mPresenter != null) {
                    // Retry from the empty view passes false, unlike the login retry, which passes
                    // true.
                    mPresenter.requestInfo(false);
                }
            }
        });
    }

    private void initTitleBar() {
        titleBar.setTitle(R.string.auto_payment_title);
        titleBar.setNavigationIconDefault();
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Title bar menu whose view is a PlayTrendsView created lazily from the menu's context
        // reference.
        trendsMenu = new Menu<PlayTrendsView>() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public PlayTrendsView getMenuView() {
                return createTrendsView();
            }

            // Caches one view per menu so getMenuView, used by both adding and removing the audio
            // entry, yields the same instance. If the context reference exists but its context is
            // gone, the cache is cleared and null is returned; with no context reference the
            // current cache, possibly null, is returned.
            public PlayTrendsView createTrendsView() {
                if (mContextRef != null) {
                    Context context = mContextRef.get();
                    if (context != null) {
                        if (mView == null) {
                            PlayTrendsView view = new PlayTrendsView(context);
                            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            view.setLayoutParams(params);
                            view.setDefaultPadding();
                            mView = view;
                        } else {
                            return mView;
                        }
                        return mView;
                    }
                    if (mView != null) {
                        mView = null;
                    }
                }
                return mView;
            }
        };
        titleBar.addMenu(trendsMenu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // Registers the trends view as an audio play entry; onDestroy undoes this.
        updateAudioPlayEntry(false);
    }

    /**
     * Public binding step: fills the tip, threshold row, amount row and sign-dependent controls,
     * and clears the presenter's loading flag. A null bean only clears the flag.
     */
    public void bindData(AutoPayBean bean) {
        if (bean != null) {
            if (bean.tips != null) {
                headerHintText.setText(bean.tips.text);
            }
            if (bean.underAmountLevel != null) {
                if (bean.underAmountLevel.list != null) {
                    // An out-of-range index falls back to the first price: with three prices and
                    // focusIndex 5, the first price is shown.
                    int focusIndex = (bean.underAmountLevel.focusIndex < bean.underAmountLevel.list.size() ?
                            bean.underAmountLevel.focusIndex : 0);
                    // Records the baseline only once per view creation; later binds keep it so
                    // updatePayButtonState can tell whether the user changed anything.
                    if (levelFocusIndex < 0) {
                        levelFocusIndex = focusIndex;
                    }
                    AutoPayBean.PriceBean priceBean = bean.underAmountLevel.list.get(focusIndex);
                    // The threshold row shows only price and unit here, with no hint line.
                    lowPriceItem.rightNameView.setText(priceBean.price + bean.underAmountLevel.unit);
                }
            }
            if (bean.amountInfo != null) {
                if (bean.amountInfo.list != null) {
                    int focusIndex = (bean.amountInfo.focusIndex < bean.amountInfo.list.size() ?
                            bean.amountInfo.focusIndex : 0);
                    if (amountFocusIndex < 0) {
                        amountFocusIndex = focusIndex;
                    }
                    AutoPayBean.PriceBean priceBean = bean.amountInfo.list.get(focusIndex);
                    bindPriceItem(levelItem, priceBean, bean.amountInfo.unit);
                }
            }
            // Must run before loading is cleared below, since updateSignStatus uses loading to
            // decide whether to toast the sign result.
            updateSignStatus(bean.signStatus);
        }
        // Unguarded: mPresenter must be set whenever bindData is called, even with a null bean.
        mPresenter.loading = false;
    }

    /**
     * true shows the settings content; false hides it and shows the empty view with the no-network
     * tip, whose refetch listener calls requestInfo.
     */
    public void showLoadState(boolean state) {
        contentView.setVisibility(state ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state ? View.GONE : View.VISIBLE);
        if (state) {
            emptyView.showState(0, "");
        } else {
            emptyView.showState(1,
                    getResources().getString(R.string.tip_no_Net));
        }
    }

    private void bindPriceItem(AutoPaymentItem item, AutoPayBean.PriceBean bean, String unit) {
        // Price and unit are concatenated with no separator.
        item.rightNameView.setText(bean.price + unit);
        // A null or empty hint text hides the hint line; otherwise the text is formatted into the
        // level hint string.
        if (TextUtils.isEmpty(bean.text)) {
            item.setHintNameVisable(false);
        } else {
            item.setHintNameVisable(true);
            item.hintNameView.setText(getResources().
                    getString(R.string.auto_payment_pay_level_hint, bean.text));
        }
    }

    private void updateSignStatus(boolean signStatus) {
        // While loading, the result is announced by toast, and a successful sign closes the screen
        // at once without updating the views.
        if (mPresenter.loading) {
            APP.showToast(getResources().
                    getString(signStatus ? R.string.auto_payment_open_success : R.string.auto_payment_open_fail));
            if (signStatus) {
                finish();
                return;
            }
        }
        // A signed account sees the save label, disabled until a selection changes; an unsigned
        // one sees the open label, enabled.
        payButton.setText(getResources().getString(signStatus ? R.string.save_note : R.string.auto_payment_btn));
        if (signStatus) {
            cancelText.setText(R.string.auto_payment_close_hint);
            payButton.setEnabled(false);
        } else {
            payButton.setEnabled(true);
            SpannableString spanStr = new SpannableString(getResources().getString(R.string.auto_payment_close_hint_2));
            // Bolds characters at indices 1 to 5 of the hint; the string resource must be at least
            // six characters long or setSpan throws.
            spanStr.setSpan(new StyleSpan(Typeface.BOLD),
                    1, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            cancelText.setText(spanStr);
        }
    }

    /**
     * true removes and false adds the trends view as audio play entry; does nothing before
     * initTitleBar has built trendsMenu.
     */
    public void updateAudioPlayEntry(boolean isHideEntry) {
        if (trendsMenu != null) {
            if (isHideEntry) {
                PluginRely.removeViewAudioPlayEntry(trendsMenu.getMenuView());
            } else {
                PluginRely.addViewAudioPlayEntry(trendsMenu.getMenuView());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The tip link opens only when the bean has a tips object with a non-empty url.
        if (v == headerHintIcon) {
            if (mPresenter != null && mPresenter.getPayBean() != null &&
                    mPresenter.getPayBean().tips != null && !TextUtils.isEmpty(mPresenter.getPayBean().tips.url)) {
                PageRouter.startPage(getActivity(),
                        mPresenter.getPayBean().tips.url, null);
            }
        } else if (v == lowPriceItem) {
            if (mPresenter != null && mPresenter.getPayBean() != null) {
                // Both price rows share one dialog, filled with the list belonging to the tapped
                // row.
                showLevelDialog(lowPriceItem, mPresenter.getPayBean().underAmountLevel);
            }
        } else if (v == levelItem) {
            if (mPresenter != null && mPresenter.getPayBean() != null) {
                showLevelDialog(levelItem, mPresenter.getPayBean().amountInfo);
            }
        } else if (v == payButton) {
            onPayClick();
        } else if (v == cancelText) {
            // The close dialog is offered only to a signed account, and the tap is logged as a
            // close click.
            if (mPresenter != null && mPresenter.getPayBean() != null &&
                    mPresenter.getPayBean().signStatus) {
                showCancelDialog();
                EventMapData map = new EventMapData();
                map.page_type = "auto_recharge";
                map.page_name = "自动充值页";
                map.cli_res_type = "close";
                Util.clickEvent(map);
            }
        }
    }

    /**
     * A signed account sends a change only while the button is enabled, meaning a selection
     * differs from its baseline; an unsigned account sends a sign request. Nothing happens before
     * a bean is loaded. Login results rerun this when the presenter marks a change as pending.
     */
    private void onPayClick() {
        if (mPresenter != null && mPresenter.getPayBean() != null) {
            if (mPresenter.getPayBean().signStatus) {
                if (payButton.isEnabled()) {
                    mPresenter.requestChange(true);
                }
            } else {
                mPresenter.requestSign(true);
            }
        }
    }

    /**
     * Rebinds the shared dialog content to amountBean and shows it; a null or empty list shows
     * nothing.
     */
    private void showLevelDialog(AutoPaymentItem item, final AutoPayBean.AmountBean amountBean) {
        if (item == null || amountBean == null || amountBean.list == null ||
                amountBean.list.size() <= 0) {
            return;
        }
        if (levelDialogContent == null) {
            levelDialogContent = new AutoPayDialogContent(getActivity());
        }
        levelDialogContent.titleView.setText(amountBean.title);
        // Listeners are reattached on every show so they act on this call's row and data, not on
        // whichever row the content served last.
        levelDialogContent.cancelButton.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                dismissLevelDialog();
            }
        });
        // Rows are rebuilt only when the count differs: a four-entry list after another four-entry
        // list reuses the four rows, while three after four clears and recreates them.
        final boolean isRebuild =
                (amountBean.list.size() != levelDialogContent.listContainer.getChildCount());
        if (isRebuild) {
            levelDialogContent.listContainer.removeAllViews();
        }
        final AutoPaymentItem refItem = item;
        final AutoPayBean.AmountBean refData = amountBean;
        final int count = amountBean.list.size();
        for (int i = 0; i < count; i++) {
            final int position = i;
            AutoPayDialogItem dialogItem;
            if (isRebuild) {
                dialogItem = new AutoPayDialogItem(getActivity());
                levelDialogContent.listContainer.addView(dialogItem, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                dialogItem = (AutoPayDialogItem) levelDialogContent.listContainer.getChildAt(i);
            }
            // The tick follows the bean's current focusIndex, which earlier picks in this dialog
            // may have changed.
            dialogItem.selectView.setSelectStatus(amountBean.focusIndex == i);
            dialogItem.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    // Writes the pick straight into the presenter's bean, so onSaveInstanceState
                    // and the pay-button check read it, then refreshes the tapped row.
                    refData.focusIndex = position;
                    bindPriceItem(refItem, refData.list.get(position), refData.unit);
                    updatePayButtonState();
                    dismissLevelDialog();
                }
            });
            dialogItem.priceView.setText(amountBean.list.get(i).price + amountBean.unit);
        }
        // dismissLevelDialog nulls levelDialog, so a new dialog is built for every show.
        if (levelDialog == null) {
            // The reused content may still be attached to the previous dialog's window, and an
            // Android view cannot have two parents, so it is detached first.
            if (levelDialogContent.getParent() != null) {
                ((ViewGroup) levelDialogContent.getParent()).removeView(levelDialogContent);
            }
            levelDialog = ZYDialog.newDialog(getActivity()).setContent(levelDialogContent).
                    setWindowWidth(dialogWidth).setGravity(Gravity.CENTER).create();
            levelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clears levelDialog after any dismissal; the isShowing check in
                    // dismissLevelDialog stops a second dismiss.
                    dismissLevelDialog();
                }
            });
        }
        levelDialog.show();
    }

    /**
     * Touches only a signed account's button, enabling it when either list's focusIndex differs
     * from its baseline. Example: with baselines 1 and 0, picking threshold 2 enables it, and
     * picking 1 again disables it.
     */
    private void updatePayButtonState() {
        if (mPresenter != null && mPresenter.getPayBean() != null &&
                mPresenter.getPayBean().signStatus) {
            boolean enable =
                    (mPresenter.getPayBean().underAmountLevel != null && mPresenter.getPayBean().underAmountLevel.focusIndex != levelFocusIndex);
            enable = (enable || (mPresenter.getPayBean().amountInfo != null &&
                    mPresenter.getPayBean().amountInfo.focusIndex != amountFocusIndex));
            payButton.setEnabled(enable);
        }
    }

    private void dismissLevelDialog() {
        if (levelDialog != null) {
            if (levelDialog.isShowing()) {
                levelDialog.dismiss();
            }
            levelDialog = null;
        }
    }

    /**
     * Builds the close confirmation when none exists; its dismiss listener nulls cancelDialog, so
     * the next tap builds a new one. The cancel button only dismisses, while the close button
     * dismisses and asks the presenter to close; both log a click.
     */
    private void showCancelDialog() {
        if (cancelDialog == null) {
            AutoPayCancelContent content = new AutoPayCancelContent(getActivity());
            content.cancelButton.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    dismissCancelDialog();
                    EventMapData map = new EventMapData();
                    map.page_type = "auto_recharge_win";
                    map.page_name = "自动充值页";
                    map.cli_res_type = "cancel";
                    Util.clickEvent(map);
                }
            });
            content.closeButton.setOnClickListener(new View.OnClickListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onClick(View v) {
                    dismissCancelDialog();
                    if (mPresenter != null) {
                        mPresenter.requestClose(true);
                    }
                    EventMapData map = new EventMapData();
                    map.page_type = "auto_recharge_win";
                    map.page_name = "自动充值页";
                    map.cli_res_type = "close";
                    Util.clickEvent(map);
                }
            });
            cancelDialog = ZYDialog.newDialog(getActivity()).setContent(content).
                    setWindowWidth(dialogWidth).setGravity(Gravity.CENTER).create();
            cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelDialog = null;
                }
            });
        }
        cancelDialog.show();
    }

    private void dismissCancelDialog() {
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        }
    }

    /**
     * Lets callers set the baseline directly; passing -1 makes the next bindData capture it again.
     */
    public void setLevelFocusIndex(int index) {
        levelFocusIndex = index;
    }

    public void setAmountFocusIndex(int index) {
        amountFocusIndex = index;
    }

    /**
     * After a successful login, a pending change is retried through onPayClick; otherwise the info
     * is requested again. The flag is cleared before the retry so one login result replays it only
     * once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPresenter != null) {
                    if (mPresenter.pendingChange) {
                        mPresenter.pendingChange = false;
                        onPayClick();
                    } else {
                        mPresenter.requestInfo(true);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                if (mPresenter != null) {
                    if (mPresenter.pendingChange) {
                        mPresenter.pendingChange = false;
                        onPayClick();
                    } else {
                        mPresenter.requestInfo(true);
                    }
                }
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    public void onReload() {

    }

}
