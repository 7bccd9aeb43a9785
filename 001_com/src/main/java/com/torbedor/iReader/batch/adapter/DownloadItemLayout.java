/*
 * Builds one row of the download list entirely in code, with no XML. The row is a horizontal
 * content strip holding a book cover, a weighted text column (title, name, and a status line of
 * icon, status text and count) and a "more" icon. A three-state check box and a bottom divider are
 * layered over that strip inside the FrameLayout. All children are created once in initViews
 * during construction and kept in public fields, so outside code reads and changes them directly
 * instead of looking them up. Sizes come from dimension resources resolved when the class loads.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 下载行
 *
 */
public class DownloadItemLayout extends FrameLayout {

    /**
     * Every size is a static final read through PluginRely.getDimen when the class is first
     * loaded, so all rows share the same pixel values and later configuration changes do not
     * update them.
     */
    private static final int coverWidth = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);              // 书封面宽度
    private static final int checkBoxTopMargin = PluginRely.getDimen(R.dimen.menu_setting_bottom_40);           // 复选框 top 边距
    private static final int checkBoxWidth = PluginRely.getDimen(R.dimen.dp_35);                                // 复选框宽度
    private static final int moreWidth = PluginRely.getDimen(R.dimen.dp_30);                                    // 操作按钮宽度
    private static final int horizontalPadding = PluginRely.getDimen(R.dimen.dp_20);                            // 水平 padding
    private static final int verticalPadding = PluginRely.getDimen(R.dimen.dp_16);                              // 垂直 padding
    private static final int coverRightMargin = PluginRely.getDimen(R.dimen.dp_12);                             // 书封面 right 边距
    private static final int statusIconSize = PluginRely.getDimen(R.dimen.dp_11);                               // 状态 icon 大小
    private static final int iconMargin = PluginRely.getDimen(R.dimen.dp_8);                                    // icon 边距
    private static final int smallMargin = PluginRely.getDimen(R.dimen.dp_6);                                   // 小边距
    private static final int morePadding = PluginRely.getDimen(R.dimen.dp_5);                                   // 操作按钮 padding
    private static final int lineWidth = PluginRely.getDimen(R.dimen.dp_1);                                     // 1dp 线宽

    private static final int statusColor = Color.parseColor("#8FC2EF");              // 状态字颜色
    /**
     * Caps the divider at two pixels: if dp_1 resolves to 3 px on a dense screen the divider is 2
     * px, while on a screen where it resolves to 1 px it stays 1 px.
     */
    private static final int dividerHeight = Math.min(lineWidth, 2);                // 分隔线高度

    /**
     * These children are assigned only in initViews, and each is non-null once any constructor
     * returns.
     */
    public ThreeStateCheckBox checkBox;
    public BookCoverView cover;
    public TextView titleView;
    public TextView nameView;
    public TextView countView;
    public TextView statusText;
    public ImageView moreView;
    public ImageView statusIcon;
    public LinearLayout contentLayout;

    public View divider;

    /**
     * The one- and two-argument constructors chain down to the three-argument one, so initViews
     * runs exactly once whichever constructor is used.
     */
    public DownloadItemLayout(Context context) {
        this(context, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public DownloadItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public DownloadItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initViews must follow super so the FrameLayout is ready to accept children.
        initViews(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Creation order fixes stacking: the content strip is added first, then the check box, then
     * the divider, so the later two draw on top of the content in the FrameLayout.
     */
    private void initViews(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // content
        {
            contentLayout = new LinearLayout(context);
            contentLayout.setId(R.id.ll_download_content);
            contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // Padding surrounds the whole strip, so the cover starts horizontalPadding in from the
            // left edge, the same offset the check box uses as its left margin below.
            contentLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            addView(contentLayout);
            {
                // cover
                {
                    cover = new BookCoverView(context);
                    cover.setId(R.id.iv_download_cover);
                    // The cover has a fixed width and wrap-content height, leaving its height to
                    // BookCoverView's own measuring.
                    LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(coverWidth, LayoutParams.WRAP_CONTENT);
                    coverLayoutParams.rightMargin = coverRightMargin;
                    cover.setLayoutParams(coverLayoutParams);
                    contentLayout.addView(cover);
                }

                // info
                {
                    LinearLayout infoLayout = new LinearLayout(context);
                    infoLayout.setOrientation(LinearLayout.VERTICAL);
                    // Zero width with weight 1 lets the info column take all horizontal space left
                    // after the fixed-width cover and more icon, so a long title is ellipsized
                    // rather than pushing the icon off the row.
                    LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    infoLayoutParams.weight = 1;
                    infoLayout.setLayoutParams(infoLayoutParams);
                    contentLayout.addView(infoLayout);
                    {
                        // title
                        {
                            titleView = new TextView(context);
                            titleView.setId(R.id.tv_download_title);
                            titleView.setTextColor(0xff222222);
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                            // A single line with end ellipsis keeps the title to one line however
                            // long the text is.
                            titleView.setMaxLines(1);
                            titleView.setEllipsize(TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            infoLayout.addView(titleView, layoutParams);
                        }

                        // name
                        {
                            nameView = new TextView(context);
                            nameView.setId(R.id.tv_download_name);
                            nameView.setTextColor(0x59222222);
                            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                            nameView.setMaxLines(1);
                            nameView.setEllipsize(TextUtils.TruncateAt.END);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = smallMargin;
                            infoLayout.addView(nameView, layoutParams);
                        }

                        // status
                        {
                            LinearLayout statusLayout = new LinearLayout(context);
                            statusLayout.setOrientation(LinearLayout.HORIZONTAL);
                            // The icon, status text and count sit side by side, and CENTER gravity
                            // lines them up vertically against each other.
                            statusLayout.setGravity(Gravity.CENTER);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                            layoutParams.topMargin = iconMargin;
                            // This bottom margin adds to the strip's own bottom padding, so when
                            // the info column is the tallest child the gap below the status line
                            // is twice verticalPadding.
                            layoutParams.bottomMargin = verticalPadding;
                            statusLayout.setLayoutParams(layoutParams);
                            infoLayout.addView(statusLayout);
                            {
                                // icon
                                {
                                    statusIcon = new ImageView(context);
                                    statusIcon.setId(R.id.iv_download_status);
                                    LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(statusIconSize, statusIconSize);
                                    iconLayoutParams.rightMargin = smallMargin;
                                    statusIcon.setLayoutParams(iconLayoutParams);
                                    // The icon and text start in the downloaded state and stay
                                    // that way until changed through the public fields.
                                    statusIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_downloaded));
                                    statusLayout.addView(statusIcon);
                                }

                                // text
                                {
                                    statusText = new TextView(context);
                                    statusText.setId(R.id.tv_download_status);
                                    statusText.setTextColor(statusColor);
                                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                    statusText.setText("已下载");
                                    LinearLayout.LayoutParams statusTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                    statusTextLayoutParams.rightMargin = smallMargin;
                                    statusLayout.addView(statusText, statusTextLayoutParams);
                                }

                                // count
                                {
                                    countView = new TextView(context);
                                    countView.setId(R.id.tv_download_count);
                                    countView.setTextColor(0x59222222);
                                    countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                                    // MATCH_PARENT width lets the count fill whatever remains of
                                    // the status line after the icon and status text.
                                    LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                                    countParams.rightMargin = smallMargin;
                                    statusLayout.addView(countView, countParams);
                                }
                            }
                        }
                    }
                }

                // more
                {
                    moreView = new ImageView(context);
                    moreView.setId(R.id.iv_download_more);
                    // The more icon spans the full height of the strip at a fixed width, giving a
                    // column at the right end with the bitmap centred inside its padding.
                    LinearLayout.LayoutParams moreLayoutParams = new LinearLayout.LayoutParams(moreWidth, LayoutParams.MATCH_PARENT);
                    moreLayoutParams.gravity = Gravity.CENTER;
                    moreLayoutParams.leftMargin = iconMargin;
                    moreView.setLayoutParams(moreLayoutParams);
                    moreView.setPadding(morePadding, morePadding, morePadding, morePadding);
                    moreView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_more));
                    contentLayout.addView(moreView);
                }
            }
        }

        // checkBox
        {
            checkBox = new ThreeStateCheckBox(context);
            checkBox.setId(R.id.cb_download);
            // The check box is a sibling of the content strip rather than part of it. It is placed
            // over the strip's left side at horizontalPadding with a top margin, so the strip's
            // own layout does not depend on it.
            LayoutParams checkBoxLayoutParams = new LayoutParams(checkBoxWidth, LayoutParams.MATCH_PARENT);
            checkBoxLayoutParams.leftMargin = horizontalPadding;
            checkBoxLayoutParams.topMargin = checkBoxTopMargin;
            checkBox.setLayoutParams(checkBoxLayoutParams);
            addView(checkBox);
        }
        
        // divider
        {
            divider = new View(context);
            divider.setId(R.id.download_divider);
            LayoutParams dividerLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
            // Bottom gravity pins the divider to the row's lower edge over the content, inset by
            // verticalPadding on both sides.
            dividerLayoutParams.gravity = Gravity.BOTTOM;
            dividerLayoutParams.leftMargin = verticalPadding;
            dividerLayoutParams.rightMargin = verticalPadding;
            divider.setLayoutParams(dividerLayoutParams);
            divider.setBackgroundColor(0xffeeeeee);
            addView(divider);
        }
    }
}
