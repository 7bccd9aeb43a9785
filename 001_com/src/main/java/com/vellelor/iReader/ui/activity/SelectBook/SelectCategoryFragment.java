/*
 * Presents the reading-preference picker: preference items inside a horizontal scroller, a confirm
 * button and a toolbar, with selection state kept in CategoryPresenter. The presenter is created
 * in the constructor and set as the listener of the preference root, and refreshPrefs and
 * updateButtonState read selection state back from it. The enter-from mode from the presenter
 * chooses the inflater theme, toolbar title and menu: STATE_HIDDEN gets the settings look with a
 * reset item, any other value the guide look with a skip item. Confirm goes to the presenter,
 * while skip sends message 920020 straight to the hosting activity's handler.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReader.ui.activity.SelectBook.preference.CategoryPresenter;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefAnimator;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefConfig;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefItem;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefRootView;
import com.vellelor.iReader.ui.activity.SelectBook.preference.PrefTracker;
import com.vellelor.iReader.ui.activity.SelectBook.preference.SinglePrefContainer;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.List;

public class SelectCategoryFragment extends BaseFragment<CategoryPresenter> implements View.OnClickListener {
  public static final int STATE_HIDDEN = 0;
  public static final int STATE_SHOWN = 1;
  public static final String ENTER_FROM = "enterFrom";
  private Button selectButton;

  private ImageView paperView;
  private ImageView planeView;
  private PrefRootView prefRoot;

  HorizontalScrollView scrollView;

  public SelectCategoryFragment() {
    // Setting the presenter in the constructor makes mPresenter usable by the time onCreateView
    // runs; the activity in this package passes STATE_SHOWN under ENTER_FROM.
    setPresenter(new CategoryPresenter(this));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    if (mPresenter.getEnterFrom() == STATE_HIDDEN) {
      // Only the settings mode inflates with the preference settings theme; guide mode uses the
      // inflater unchanged.
      inflater = inflater.cloneInContext(new ContextThemeWrapper(this.getActivity(), R.style.Theme_ActivitySetting_Preference));
    }

    View view = inflater.inflate(R.layout.splash_fragment_select_category, container, false);
    initViews(view, inflater);
    if (mPresenter.getEnterFrom() != STATE_HIDDEN) {
      // The show event is tracked only in guide mode.
      PrefTracker.trackShow(String.valueOf(1));
    }

    return view;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setupToolbarTitle();

  }

  @SuppressLint("InflateParams") private void initViews(View parent, LayoutInflater inflater) {
    prefRoot = (PrefRootView) parent.findViewById(R.id.container_fl);
    scrollView = (HorizontalScrollView) parent.findViewById(R.id.scroll_view);
    prefRoot.setListener(mPresenter);
    selectButton = (Button) parent.findViewById(R.id.btn_select);
    selectButton.setContentDescription("开启阅读之旅");
    selectButton.setOnClickListener(this);
    paperView = (ImageView) parent.findViewById(R.id.pref_paper);
    planeView = (ImageView) parent.findViewById(R.id.pref_plane);
    prefRoot.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
  }

  public void refreshPrefs() {
    List<PrefItem> prefItems = mPresenter.getPrefItems();

    // Items are bound to children by index; an index with no child is skipped, and children past
    // the item count are left as they were.
    for (int i = 0; i < prefItems.size(); i++) {
      SinglePrefContainer prefContainer = (SinglePrefContainer) prefRoot.getChildAt(i);
      if (prefContainer != null) {
        bindPref(prefContainer, prefItems.get(i));
      }
    }
    // The confirm button is enabled only while the presenter reports a selection.
    selectButton.setEnabled(mPresenter.hasSelection());
  }

  private void bindPref(SinglePrefContainer prefContainer, PrefItem PrefItem) {
    prefContainer.setItemName(PrefItem.getName());
    prefContainer.resetBadge();
    prefContainer.setBadgeChecked(PrefItem.getState());
    prefContainer.setData(PrefItem);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_select: {
        // Repeated taps within the quick-click window are dropped, so confirmSelection is not run
        // twice.
        if (Util.inQuickClick()) {
          break;
        }
        mPresenter.confirmSelection();
        break;
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Reapplied on each resume: no toolbar background and the theme title color.
    mToolbar.setBackgroundDrawable(null);
    mToolbar.setTitleTextColor(getResources().getColor(R.color.theme_title_color));
  }

  public void updateButtonState() {
    boolean selected = mPresenter.hasSelection();
    selectButton.setEnabled(selected);
    // The guide images show only while nothing is selected and fade out once something is.
    setGuideVisible(selected ? View.INVISIBLE : View.VISIBLE);
    // The reset item exists only in the settings menu, so a missing menu or item is tolerated.
    if (mToolbar != null && mToolbar.getMenu() != null) {
      MenuItem item = mToolbar.getMenu().findItem(R.id.menu_preference_reset_id);
      if (item != null) {
        item.setEnabled(selected);
      }
    }
  }

  private void setupToolbarTitle() {
    if (mPresenter.getEnterFrom() == STATE_HIDDEN) {
      mToolbar.setTitle(R.string.title_read_preference_setting);
    } else {
      // Guide mode has no back icon and uses its own title view with a 20 dp left margin instead
      // of the standard title.
      mToolbar.setNavigationIcon(null);
      TextView title = new TextView(this.getActivity());
      title.setText(APP.getString(R.string.preference_title));
      title.setTextAppearance(this.getActivity(), R.style.Overwrite_Toolbar_TitleTextAppearance);
      Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.leftMargin = Util.dipToPixel2(20);
      mToolbar.addTitleView(title, params);
    }
  }

  @Override protected boolean enableGesture() {
    return false;
  }

  @Override public void addThemeView(OnThemeChangedListener changedListener) {

  }

  @Override public void onNavigationClick(View v) {
    finish();
  }

  public PrefRootView getPrefRoot() {
    return prefRoot;
  }

  @Override public void assembleToolbar() {
    if (mPresenter.getEnterFrom() == STATE_HIDDEN) {
      mToolbar.inflateMenu(R.menu.menu_preference);
    } else {
      mToolbar.inflateMenu(R.menu.menu_preference_guide);
    }
  }

  @Override public boolean onToolMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_preference_jump_id: {
        Message message = Message.obtain();
        message.what = 920020;
        // 1+2+4+8+16 is 31, the five lowest bits, which onCategoriesSelected in the activity turns
        // into "1,2,3,4,5", meaning every category.
        int someTypes = 0x0 + 1 + 2 + 4 + 8 + 16;
        message.obj = someTypes;
        ((ActivityBase) this.getActivity()).getHandler().sendMessage(message);
        PrefTracker.trackSkip(String.valueOf(1));
        if (SignManager.getInstance().isPending()) {
          SignManager.getInstance().setPending(true);
        }
        break;
      }
      case R.id.menu_preference_reset_id: {
        mPresenter.resetSelection();
        break;
      }
      default:
        return super.onToolMenuItemClick(item);
    }

    // Both handled items report the click as consumed; any other item goes to the base class.
    return true;
  }

  public void setGuideVisible(int visible) {
    // Showing fades from alpha 0 to 1, hiding from 1 to 0.
    float fromA = visible == View.VISIBLE ? 0F : 1F;
    float toA = visible == View.VISIBLE ? 1F : 0F;
    paperView.setVisibility(visible);
    planeView.setVisibility(visible);
    //做动画效果
    PrefAnimator.fade(paperView, fromA, toA);
    PrefAnimator.fade(planeView, fromA, toA);
  }

  public void scrollToPosition(int position) {
    double scrolled = scrollView.getScrollX();
    // Scrolls only when the current offset lies outside 0.75 to 1.25 item widths; for an item
    // width of 200 px, an offset of 150 to 300 px is left alone.
    if (scrolled < PrefConfig.ITEM_WIDTH * 0.75 || scrolled > PrefConfig.ITEM_WIDTH * 1.25) {
      scrollView.smoothScrollTo(position, 0);
    }
  }
}
