/*
 * Header bar for a download list that switches between a manage tab and a clear tab and reports
 * taps to an ActionListener. The left side shows a count and a storage size, or in edit state a
 * ThreeStateCheckBox with a label. On the right, a label-plus-icon button toggles edit state in
 * manage mode or fires onClear in clear mode, and a pause/start group drives onStopAll and
 * onStartAll. updateMode sets visibility per mode, applyMode animates between edit and normal
 * state, and updatePauseButton restyles the pause group. One boolean, selected, is both the edit
 * flag and the paused flag, so manage taps, pause taps, setPaused and toggleSelected all change
 * the same value.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.reader.helper.ThemeColorHelper;

import java.util.Locale;

public class ManageView extends RelativeLayout {
    /**
     * Methods are called only while a listener is set, and the view updates its own visuals before
     * each call, so a handler already sees the new state.
     */
    public interface ActionListener {

        void onStartAll();

        void onStopAll();

        void onEditStarted();

        void onEditCanceled();

        void onSelectAll(boolean checked);

        void onClear();
    }

    private ActionListener actionListener;
    /**
     * Shared flag with two meanings. In MODE_MANAGE true means edit state (Cancel label,
     * select-all box shown). For the pause group true means paused (start-all label shown). Every
     * path reads and flips this single value.
     */
    private boolean selected = false;
    /**
     * Last count and size given to the set...AndStorageSpace methods, kept so setCount and
     * setSpaceSize can render the text again; they stay 0 and empty until a setter runs.
     */
    private int bookCount;
    private String storageSpace = "";
    private TextView spaceView;
    private TextView countView;
    // 管理或者清空
    private TextView manageText;
    private ImageView manageIcon;
    // 暂停、开始
    private ImageView pauseIcon;
    private TextView pauseAllText;
    // 全选按钮
    private ThreeStateCheckBox selectAllCheckBox;
    private TextView selectAllText;
    private RelativeLayout pauseLayout;

    private static final int MODE_MANAGE = 0;
    private static final int MODE_CLEAR = 1;
    /**
     * Starts as MODE_MANAGE and changes only through setIsManageType.
     */
    private int mode = MODE_MANAGE;
    /**
     * Kept from initViews so the later setters can look up strings.
     */
    private Context context;

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * @param isManageable true--可以管理保存的文章这一种tab，false--清空已完成或者已下载的文章tab
     */
    public void setIsManageType(boolean isManageable) {
        // MODE_MANAGE starts outside the edit state; MODE_CLEAR keeps selected from before.
        if (isManageable) {
            selected = false;
        }
        mode = isManageable ? MODE_MANAGE : MODE_CLEAR;
        updateMode(mode);
    }

    /**
     * Sets visibility and the manage button's text and icon for a mode with no animation; it
     * leaves selected and the select-all box's check state unchanged. MODE_CLEAR shows the pause
     * group and hides count, size and select-all. MODE_MANAGE hides the pause group, shows count
     * and size and restores the Manage label.
     */
    private void updateMode(int mode) {
        switch (mode) {
            case MODE_CLEAR:
                pauseAllText.setVisibility(VISIBLE);
                pauseIcon.setVisibility(VISIBLE);
                pauseIcon.setImageResource(R.drawable.icon_pause);
                spaceView.setVisibility(GONE);
                countView.setVisibility(GONE);
                selectAllCheckBox.setVisibility(GONE);
                selectAllText.setVisibility(GONE);
                manageText.setText(context.getString(R.string.clear));
                manageIcon.setImageResource(R.drawable.icon_clear);
                manageIcon.setVisibility(VISIBLE);
                break;
            case MODE_MANAGE:
                manageText.setText(context.getString(R.string.manage));
                manageIcon.setImageResource(R.drawable.icon_manage);
                manageIcon.setVisibility(VISIBLE);
                spaceView.setVisibility(VISIBLE);
                countView.setVisibility(VISIBLE);
                selectAllCheckBox.setVisibility(GONE);
                selectAllText.setVisibility(GONE);
                pauseAllText.setVisibility(GONE);
                pauseIcon.setVisibility(GONE);
                break;
        }
    }

    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ManageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
        // Must run after initViews because it dereferences the views that initViews creates; here
        // it applies the default MODE_MANAGE look.
        updateMode(mode);
    }

    private static final float ALPHA_PRESSED = 0.5f;
    private static final float ALPHA_NORMAL = 1.0f;

    private void initViews(final Context context) {
        // Pressed and disabled colours are the base text colour at 50% and 30% alpha; the same
        // three-colour set is built again for each clickable label.
        int textColor = getResources().getColor(R.color.item_h2_text_color);
        int pressTextColor = ThemeColorHelper.withAlpha(textColor, ALPHA_PRESSED);
        int disableTextColor = ThemeColorHelper.withAlpha(textColor, 0.3f);
        this.context = context;
        // Full width and 36dp tall, with 20dp padding on both sides.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel(context, 36)));
        setPadding(Util.dipToPixel(context, 20), 0, Util.dipToPixel(context, 20), 0);
        setBackgroundColor(Color.parseColor("#FFF5F5F5"));

        countView = new TextView(context);
        countView.setId(R.id.id_download_tv_album_count);
        // bookCount is still 0 and storageSpace empty at this point, so the first text shows a
        // zero count until a setter is called.
        countView.setText(this.context.getString(R.string.download_book_count, bookCount));
        countView.setTextColor(PluginRely.getColor(R.color.item_h2_text_color));
        countView.setTextSize(12);
        // RelativeLayout.TRUE passed to addRule turns on a verb that takes no
        // anchor.
        countView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) countView.getLayoutParams()).addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((LayoutParams) countView.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) countView.getLayoutParams()).leftMargin = Util.dipToPixel(context, 3);

        spaceView = new TextView(context);
        spaceView.setId(R.id.id_download_tv_album_space);
        spaceView.setText(this.context.getString(R.string.download_storage_space, storageSpace));
        spaceView.setTextColor(Color.parseColor("#59222222"));
        spaceView.setTextSize(10);
        spaceView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) spaceView.getLayoutParams()).addRule(RIGHT_OF, countView.getId());
        ((LayoutParams) spaceView.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

        // Dims manageIcon while the label is pressed so label and icon act as one button.
        // manageIcon is assigned just below, before any touch can reach this.
        manageText = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    manageIcon.setAlpha(ALPHA_PRESSED);
                } else {
                    manageIcon.setAlpha(ALPHA_NORMAL);
                }

            }
        };
        manageText.setId(R.id.id_download_tv_manage);
        manageText.setText(context.getString(R.string.manage));
        ColorStateList colorStateList = Util.createColorStateList(textColor, pressTextColor, disableTextColor);
        manageText.setTextColor(colorStateList);
        manageText.setTextSize(12);
        manageText.setGravity(Gravity.CENTER);
        manageText.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        // Pinned to the right edge at full height; manageIcon is then placed LEFT_OF it, which is
        // why the label needs an id.
        manageText.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) manageText.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((LayoutParams) manageText.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

        manageIcon = new ImageView(context);
        manageIcon.setImageResource(R.drawable.icon_manage);
        manageIcon.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 16),
                ViewGroup.LayoutParams.MATCH_PARENT));
        manageIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) manageIcon.getLayoutParams()).addRule(LEFT_OF, manageText.getId());
        ((LayoutParams) manageIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 4);
        // The flag flips on every click in MODE_MANAGE, but applyMode and the callbacks run only
        // when a listener is set. In MODE_CLEAR the flag is left alone and only onClear fires.
        manageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == MODE_MANAGE) {
                    selected = !selected;
                }
                if (actionListener != null) {
                    switch (mode) {
                        case MODE_MANAGE:
                            applyMode(context, selected);
                            if (selected) {
                                actionListener.onEditStarted();
                            } else {
                                actionListener.onEditCanceled();
                            }
                            break;
                        case MODE_CLEAR:
                            actionListener.onClear();
                            break;
                    }
                }
            }
        });
        // Same logic as the label's listener, so a tap on the icon or on the label gives the same
        // toggle and callback.
        manageIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode == MODE_MANAGE) {
                    selected = !selected;
                }
                if (actionListener != null) {
                    switch (mode) {
                        case MODE_MANAGE:
                            applyMode(context, selected);
                            if (selected) {
                                actionListener.onEditStarted();
                            } else {
                                actionListener.onEditCanceled();
                            }
                            break;
                        case MODE_CLEAR:
                            actionListener.onClear();
                            break;
                    }
                }
            }
        });

        // Holds the pause icon and label; it has no position rules, so RelativeLayout places it at
        // the top-left of this bar. Example of a tap: selected false becomes true, the label
        // switches to the start-all text, the icon becomes icon_start, then onStopAll is called.
        // The restyle happens even with no listener set.
        pauseLayout = new RelativeLayout(context);
        pauseLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pauseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = !selected;
                updatePauseButton(context, selected);
                if (actionListener != null) {
                    if (selected) {
                        actionListener.onStopAll();
                    } else {
                        actionListener.onStartAll();
                    }
                }
            }
        });
        // Dims itself while pressed; pauseAllText below dims this same icon when it is the one
        // pressed.
        pauseIcon = new ImageView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseIcon.setAlpha(ALPHA_PRESSED);
                } else {
                    pauseIcon.setAlpha(ALPHA_NORMAL);
                }
            }
        };
        // Needs an id so pauseAllText can be placed RIGHT_OF it inside pauseLayout.
        pauseIcon.setId(R.id.id_download_tv_pause);
        pauseIcon.setImageResource(R.drawable.icon_pause);
        pauseIcon.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 16),
                ViewGroup.LayoutParams.MATCH_PARENT));
        pauseIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ((LayoutParams) pauseIcon.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        ((LayoutParams) pauseIcon.getLayoutParams()).addRule(ALIGN_PARENT_LEFT);
        ((LayoutParams) pauseIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 8);
        ((LayoutParams) pauseIcon.getLayoutParams()).leftMargin = Util.dipToPixel(context, 7);
        pauseAllText = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                if (pressed) {
                    pauseIcon.setAlpha(ALPHA_PRESSED);
                } else {
                    pauseIcon.setAlpha(ALPHA_NORMAL);
                }
            }
        };
        pauseAllText.setText(context.getString(R.string.download_stop_all));
        colorStateList = Util.createColorStateList(textColor, pressTextColor, disableTextColor);
        pauseAllText.setTextColor(colorStateList);
        pauseAllText.setTextSize(12);
        pauseAllText.setGravity(Gravity.CENTER);
        pauseAllText.setPadding(Util.dipToPixel(context, 3), 0, Util.dipToPixel(context, 3), 0);
        pauseAllText.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) pauseAllText.getLayoutParams()).addRule(RIGHT_OF, pauseIcon.getId());
        ((LayoutParams) pauseAllText.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

        pauseLayout.addView(pauseIcon);
        pauseLayout.addView(pauseAllText);

        selectAllCheckBox = new ThreeStateCheckBox(context);
        selectAllCheckBox.setId(R.id.id_download_ck_select_all);
        selectAllCheckBox.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) selectAllCheckBox.getLayoutParams()).addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((LayoutParams) selectAllCheckBox.getLayoutParams()).addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
        // A tap on the box toggles it first and only then reports the new value; while the box is
        // disabled the toggle is refused and nothing is reported.
        selectAllCheckBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                if (actionListener != null) {
                    actionListener.onSelectAll(checked);
                }
            }
        });

        selectAllText = new TextView(context);
        selectAllText.setText("全选");
        colorStateList = Util.createColorStateList(textColor, pressTextColor, disableTextColor);
        selectAllText.setTextColor(colorStateList);
        selectAllText.setTextSize(14);
        selectAllText.setGravity(Gravity.CENTER);
        selectAllText.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((LayoutParams) selectAllText.getLayoutParams()).leftMargin = getResources()
                .getDimensionPixelSize(R.dimen.slid_head_item_margin_bottom);
        ((LayoutParams) selectAllText.getLayoutParams()).addRule(RIGHT_OF, selectAllCheckBox.getId());
        // Unlike a tap on the box, this calls onSelectAll even when performToggle refuses because
        // the box is disabled; isChecked then reads false, so onSelectAll(false) is sent.
        selectAllText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //模拟点击CheckBox
                selectAllCheckBox.performToggle();
                if (actionListener != null) {
                    actionListener.onSelectAll(selectAllCheckBox.isChecked());
                }
            }
        });

        // Children are added in this order, and RelativeLayout draws later children above earlier
        // ones where they overlap.
        addView(countView);
        addView(spaceView);
        addView(manageText);
        addView(manageIcon);
        addView(pauseLayout);
        addView(selectAllCheckBox);
        addView(selectAllText);

        // Runs the edit-state branch and its delayed box animation while selected is still false.
        // The constructor's updateMode call that follows puts back the Manage label, hides the
        // select-all views and shows count and size.
        applyMode(context, true);
    }

    /**
     * Returns the shared flag, so after a pause tap it reports the paused state rather than edit
     * state.
     */
    public boolean isToggled() {
        return selected;
    }

    /**
     * Programmatic edit toggle: it does nothing outside MODE_MANAGE and animates like a tap, but
     * calls no listener method.
     */
    public void toggleSelected() {
        if (mode != MODE_MANAGE)
            return;
        selected = !selected;
        applyMode(context, selected);
    }

    /**
     * Does nothing outside MODE_MANAGE. STATE_UNCHECKED also hides the disabled icon and shows the
     * box again.
     */
    public void resetCheckStatus() {
        if (mode != MODE_MANAGE)
            return;
        selectAllCheckBox.setCheckStatus(ThreeStateCheckBox.STATE_UNCHECKED);
    }

    public void setBookCountAndStorageSpace(int bookCount, String storageSpace,
                                            int contentType) {
        this.bookCount = bookCount;
        this.storageSpace = storageSpace;
        // A contentType of 28 selects the download_cart_count format and any other value selects
        // download_book_count; the count fills that format and storageSpace fills
        // download_storage_space. Locale.CHINESE fixes number formatting whatever the device
        // locale is.
        countView.setText(String.format(Locale.CHINESE,
                28 == contentType ? context.getString(R.string.download_cart_count)
                        : context.getString(R.string.download_book_count),
                this.bookCount));
        spaceView.setText(String.format(Locale.CHINESE,
                context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * 设置章节目录的下载文件
     */
    public void setChapterCountAndStorageSpace(int bookCount, String storageSpace,
                                               int contentType) {
        this.bookCount = bookCount;
        this.storageSpace = storageSpace;
        // Works like setBookCountAndStorageSpace but with chapter formats: 28 picks
        // download_cartoon_chapter_count and any other value picks download_chapter_count.
        countView.setText(String.format(Locale.CHINESE,
                context.getString(28 == contentType ? R.string.download_cartoon_chapter_count
                        : R.string.download_chapter_count), this.bookCount));
        spaceView.setText(String.format(Locale.CHINESE,
                context.getString(R.string.download_storage_space), this.storageSpace));
    }

    /**
     * 在编辑状态和管理状态之间切换
     */
    private void applyMode(Context context, boolean selected) {
        // true enters edit state: Cancel label, select-all box and text shown, manage icon, count
        // and size hidden.
        if (selected) {
            //切到编辑状态
            manageText.setText(context.getString(R.string.cancel));
            manageIcon.setVisibility(GONE);
            selectAllCheckBox.setVisibility(VISIBLE);
            selectAllText.setVisibility(VISIBLE);
            countView.setVisibility(GONE);
            spaceView.setVisibility(GONE);
            //动画
            selectAllCheckBox.setAlpha(0f);
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(selectAllCheckBox, "scaleX", 0f, 1f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(selectAllCheckBox, "scaleY", 0f, 1f);
            ObjectAnimator animatorA = ObjectAnimator.ofFloat(selectAllCheckBox, "alpha", 0f, 1f);
            animatorX.setStartDelay(100L);
            animatorY.setStartDelay(100L);
            animatorA.setStartDelay(100L);
            AnimatorSet animatorSet = new AnimatorSet();
            // Chaining X with Y and then Y with alpha makes all three start together. The set's
            // 200 ms duration replaces each animator's own, so the box grows and fades in from
            // about 100 to 300 ms after the call.
            animatorSet.play(animatorX).with(animatorY);
            animatorSet.play(animatorY).with(animatorA);
            animatorSet.setDuration(200L);
            animatorSet.start();
        } else {
            //切换到管理状态
            manageText.setText(context.getString(R.string.manage));
            // Normal state: label back to Manage, icon restored, select-all text hidden at once,
            // count and size shown.
            manageIcon.setImageResource(R.drawable.icon_manage);
            manageIcon.setVisibility(VISIBLE);
            selectAllText.setVisibility(GONE);
            countView.setVisibility(VISIBLE);
            spaceView.setVisibility(VISIBLE);
            //动画
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(selectAllCheckBox, "scaleX", 1f, 0f);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(selectAllCheckBox, "scaleY", 1f, 0f);
            // While shrinking, the box fades from 0.5 rather than from its current alpha. Count
            // and size grow and fade in from zero in the same 200 ms pass, because every play()
            // group starts at time zero.
            ObjectAnimator animatorA1 = ObjectAnimator.ofFloat(selectAllCheckBox, "alpha", 0.5f, 0f);
            ObjectAnimator animatorB = ObjectAnimator.ofFloat(spaceView, "alpha", 0f, 1f);
            ObjectAnimator animatorC = ObjectAnimator.ofFloat(spaceView, "scaleX", 0f, 1f);
            ObjectAnimator animatorD = ObjectAnimator.ofFloat(spaceView, "scaleY", 0f, 1f);
            ObjectAnimator animatorE = ObjectAnimator.ofFloat(countView, "alpha", 0f, 1f);
            ObjectAnimator animatorF = ObjectAnimator.ofFloat(countView, "scaleX", 0f, 1f);
            ObjectAnimator animatorG = ObjectAnimator.ofFloat(countView, "scaleY", 0f, 1f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(animatorX).with(animatorY);
            animatorSet.play(animatorY).with(animatorA1);

            animatorSet.play(animatorB).with(animatorC).with(animatorD);
            animatorSet.play(animatorE).with(animatorF).with(animatorG);
            animatorSet.setDuration(200L);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The box is set GONE only here, so it keeps its place while it shrinks.
                    // Android also calls onAnimationEnd after a cancel, so the box ends up GONE
                    // either way.
                    selectAllCheckBox.setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSet.start();
        }
    }

    /**
     * Sets the shared flag and restyles the pause group without calling the listener. This also
     * changes what isToggled returns and what the next manage tap flips.
     */
    public void setPaused(boolean paused) {
        this.selected = paused;
        updatePauseButton(context, paused);
    }

    /**
     * When paused, shows the start-all label in a fixed red with the start icon; otherwise the
     * stop-all label in the theme colour with the pause icon. Both branches make pauseIcon visible
     * even in MODE_MANAGE, where updateMode hid it, and neither changes pauseAllText's visibility.
     */
    private void updatePauseButton(final Context context, boolean paused) {
        if (paused) {
            pauseAllText.setText(context.getString(R.string.download_start_all));
            int textColor = Color.parseColor("#FFE8554D");
            int pressedTextColor = ThemeColorHelper.withAlpha(textColor, ALPHA_PRESSED);
            int disabledTextColor = ThemeColorHelper.withAlpha(textColor, 0.3f);
            ColorStateList colorStateList = Util.createColorStateList(textColor, pressedTextColor, disabledTextColor);
            pauseAllText.setTextColor(colorStateList);
            pauseIcon.setVisibility(VISIBLE);
            pauseIcon.setImageResource(R.drawable.icon_start);
        } else {
            pauseAllText.setText(context.getString(R.string.download_stop_all));
            int textColor = ThemeManager.getInstance().getColor(R.color.item_h2_text_color);
            int pressedTextColor = ThemeColorHelper.withAlpha(textColor, ALPHA_PRESSED);
            int disabledTextColor = ThemeColorHelper.withAlpha(textColor, 0.3f);

            ColorStateList colorStateList = Util.createColorStateList(textColor, pressedTextColor, disabledTextColor);
            pauseAllText.setTextColor(colorStateList);
            pauseIcon.setVisibility(VISIBLE);
            pauseIcon.setImageResource(R.drawable.icon_pause);
        }
    }

    /**
     * Changes only the inner CheckBox, not the wrapper's checkStatus, so
     * ThreeStateCheckBox.isChecked (used by selectAllText's tap) can disagree with
     * isSelectAllChecked after this call.
     */
    public void setSelectAllChecked(boolean isChecked) {
        selectAllCheckBox.setChecked(isChecked);
    }

    /**
     * 全选按钮是否选中
     */
    public boolean isSelectAllChecked() {
        // Reads the inner CheckBox instead of checkStatus, so it follows setSelectAllChecked as
        // well as taps.
        return selectAllCheckBox.getCheckBox().isChecked();
    }

    /**
     * Renders the stored storageSpace again using the default locale, unlike the setters above
     * that pass Locale.CHINESE.
     */
    public void setSpaceSize() {
        spaceView.setText(String.format(context.getString(R.string.download_storage_space), storageSpace));
    }

    /**
     * Always uses download_chapter_count with the stored count, whatever contentType the last
     * setter received.
     */
    public void setCount() {
        countView.setText(String.format(Locale.CHINESE,
                context.getString(R.string.download_chapter_count), bookCount));
    }
}
