/*
 * Lays out a vertical, right-aligned block shown after a chapter: a tag row (a fixed "高能" badge
 * plus a distance hint) above a fixed-size ad view. updateDistanceHint decides from a list of
 * chapter indexes whether the tag row shows and which hint it gives, and bindAd shows or hides the
 * ad. getFooterHeight turns those two visibilities into a height figure. The theme colours are
 * read from ColorUtil at creation and read again in refreshTheme, which passes any change on to
 * the ad view.
 */
package com.torbedor.iReader.coolcontent;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.Util;

import adview.ChapterAdView;

import addata.ChapterAdData;

import theme.ColorUtil;

import java.util.List;

public class ChapterFooterView extends LinearLayout {

    public TextView distanceText;

  public ChapterAdView adView;

  public int bgColor;

  public int fontColor;

  public LinearLayout tagLayout;

  /**
   * chapterIndex is only stored and returned here; nothing in this class reads it.
   */
  public int chapterIndex;


  public ChapterFooterView(Context context) {
    this(context, null);
  }

  public ChapterFooterView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChapterFooterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context) {
    setOrientation(LinearLayout.VERTICAL);
    setGravity(Gravity.RIGHT);


    tagLayout = new LinearLayout(context);
    tagLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    // 高能榜tag
    TextView hotTag = new TextView(context);
    hotTag.setText("高能");
    int padding = Util.dipToPixel2(4);
    hotTag.setPadding(padding, padding, padding, padding);
    hotTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
    hotTag.setTextColor(Color.parseColor("#ffe8554d"));
    hotTag.setBackgroundResource(R.drawable.bg_tag_hot);
    tagLayout.addView(hotTag, new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT));
    // 高能榜tag距离提醒文本
    distanceText = new TextView(context);
    distanceText.setText(getResources().getString(R.string.read_hot_chapter_five_distance));
    distanceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    distanceText.setTextColor(ColorUtil.getFontColorWithAlpha(0.65f));
    LayoutParams distanceTextLayoutParams = new LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT);
    distanceTextLayoutParams.leftMargin = padding;
    tagLayout.addView(distanceText, distanceTextLayoutParams);
    // The tag row starts hidden, and updateDistanceHint is the only place that shows it.
    tagLayout.setVisibility(GONE);
    tagLayout.setPadding(0, Util.dipToPixel2(24), 0, 0);
    addView(tagLayout);

    // The colours are kept so that refreshTheme can tell whether the theme has changed since the
    // last update.
    bgColor = ColorUtil.getBgColor();
    fontColor = ColorUtil.getFontColor();
    adView = new ChapterAdView(getContext(), bgColor, fontColor);
    // 50 dp of ad height plus the 16 dp top margin gives the 66 dp that getFooterHeight adds for
    // the ad.
    LayoutParams adviewLayoutParams = new LayoutParams(Util.dipToPixel2(192),
        Util.dipToPixel2(50));
    adviewLayoutParams.topMargin = Util.dipToPixel2(16);
    addView(adView, adviewLayoutParams);
  }

  public int getBgColor() {
    return bgColor;
  }

  public int getChapterIndex() {
    return chapterIndex;
  }

  // 返回字体颜色
  public int getFontColor2() {
    return fontColor;
  }

  /**
   * Returns a fixed estimate, not a measured height. It starts from 24 + 22 = 46 dp: with both
   * parts visible the result is 46 + 66 = 112 dp; with only the tag row it stays 46 dp; with only
   * the ad, total is replaced by 66 dp, dropping the 46; with neither it is 0.
   */
  public int getFooterHeight() {
    int total = 0;
    int paddingTop = Util.dipToPixel2(24);
    int paddingBottom = Util.dipToPixel2(22);
    total += paddingTop;
    total += paddingBottom;

    if (tagLayout.getVisibility() == VISIBLE && adView.getVisibility() == VISIBLE) {
      total += Util.dipToPixel2(66);
    } else if (tagLayout.getVisibility() == VISIBLE) {
    } else if (adView.getVisibility() == VISIBLE) {
      total = Util.dipToPixel2(66);
    } else {
      total = 0;
    }
    return total;
  }

  public void setAdListener(ChapterAdView.OnAdClickListener listener) {
    adView.setOnAdClickListener(listener);
  }

  public void setChapterIndex(int index) {
    this.chapterIndex = index;
  }

  // 根据chapter相关信息更新高能distance hint语句
  public void updateDistanceHint(List<Integer> chapterIndexs, int currentChapterIndex) {

    // The row is hidden first, so every path that finds no match (including a null or empty list)
    // leaves it hidden.
    tagLayout.setVisibility(GONE);

    if (chapterIndexs == null || chapterIndexs.size() == 0) {
      return;
    }

    // The index is raised once here, so the first test matches an entry two above the caller's
    // index: e.g. a current index of 3 becomes 4 and an entry of 5 shows the one-distance text.
    currentChapterIndex++;
    for (int i = 0; i < chapterIndexs.size(); i++) {

      int tmp = chapterIndexs.get(i);
      if (currentChapterIndex + 1 == tmp) {
        distanceText.setText(getResources().getString(R.string.read_hot_chapter_one_distance));
        tagLayout.setVisibility(VISIBLE);
        return;
      }

      // The last entry has no next entry, so the loop stops before get(i + 1) would run past the
      // end.
      if (i == chapterIndexs.size() - 1) {
        break;
      }

      // e.g. a current index of 10 becomes 11; with entries [5, 16], 16 - 11 = 5 and 11 - 5 = 6 ≥
      // 5, so the five-distance text is shown.
      if (chapterIndexs.get(i + 1) - currentChapterIndex == 5 &&
          currentChapterIndex - tmp >= 5
          ) {
        distanceText.setText(getResources().getString(R.string.read_hot_chapter_five_distance));
        tagLayout.setVisibility(VISIBLE);
        return;
      }
    }
  }

  public void bindAd(ChapterAdData.ChapterAdItem adItem) {
    // A null item hides the ad, which also changes what getFooterHeight returns.
    if (adItem == null) {
      adView.setVisibility(GONE);
    } else {
      adView.bindData(adItem);
      adView.setVisibility(VISIBLE);
    }
  }

  public void refreshTheme() {
    // The ad view is only recoloured when the background or font colour actually differs from the
    // stored values.
    if (bgColor != ColorUtil.getBgColor() || fontColor != ColorUtil.getFontColor()) {
      bgColor = ColorUtil.getBgColor();
      fontColor = ColorUtil.getFontColor();
      adView.updateColors(bgColor, fontColor);
    }

    // The distance text colour is always reapplied, taken from a new ConfigChanger's render config
    // at 65% alpha rather than from the stored fontColor.
    ConfigChanger changer = new ConfigChanger();
    distanceText.setTextColor(ColorUtil.applyAlpha(changer.getRenderConfig().getFontColor(), 0.65f));
  }
}
