package com.torbedor.iReader.ui.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.torbedor.iReader.ui.view.booklibrary.VoiceChannelGuideView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared widgets keep showing what they are given. */
@RunWith(RobolectricTestRunner.class)
public class WidgetViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A title cleared and then set again is shown again in the bar. */
    @Test
    public void titleShowsAgainAfterBeingCleared() {
        TitleBar bar = new TitleBar(activity);
        bar.setTitle("Shelf");
        bar.setTitle("");
        bar.setTitle("Books");
        assertSame(bar, bar.getTitleView().getParent());
    }

    /** A grid that once held fewer items than columns still lays a longer list out in all its columns. */
    @Test
    public void gridKeepsItsColumnsAfterAShortList() {
        CustomGridLayout grid = new CustomGridLayout(activity);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        measure(grid, 900);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c", "d"}));
        measure(grid, 900);
        assertEquals(300, grid.getChildAt(0).getMeasuredWidth());
    }

    /** A live badge that was never started does not start its bars when its row is recycled. */
    @Test
    public void streamerStaysStillWhenReattached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        LivingStreamerView badge = new LivingStreamerView(activity);
        root.addView(badge);
        root.removeView(badge);
        root.addView(badge);
        assertFalse(badge.animating);
    }

    /** A switch row can be turned on with its animation before it was ever drawn. */
    @Test
    public void switchAnimatesBeforeItsFirstDraw() {
        FrameLayout root = new FrameLayout(activity);
        ItemLineView row = new ItemLineView(activity);
        root.addView(row, new ViewGroup.LayoutParams(400, 100));
        measure(root, 400);
        root.layout(0, 0, 400, 100);
        row.setChecked(true, true);
        root.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
    }

    /** The lock screen's widescreen crop leaves the caller's square picture usable. */
    @Test
    public void widescreenCropKeepsTheCallersBitmap() {
        Bitmap square = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        BitmapLoader.getInstance().cropToWidescreen(square);
        assertFalse(square.isRecycled());
    }

    /** Under wrap content the flow takes its widest row and wraps only what does not fit. */
    @Test
    public void flowWrapsItsChildrenAtTheWidthOnOffer() {
        FlowLayout flow = new FlowLayout(activity);
        for (int i = 0; i < 5; i++) {
            flow.addView(new View(activity), new ViewGroup.LayoutParams(100, 40));
        }
        flow.measure(View.MeasureSpec.makeMeasureSpec(350, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, flow.getMeasuredWidth());
        assertEquals(80, flow.getMeasuredHeight());
    }

    /** The voice guide's arrow sits where its caller points it. */
    @Test
    public void voiceGuideArrowSitsAtItsOffset() {
        VoiceChannelGuideView guide = new VoiceChannelGuideView(activity);
        guide.setXOffset(3);
        measure(guide, 900);
        guide.layout(0, 0, guide.getMeasuredWidth(), guide.getMeasuredHeight());
        assertEquals(3, guide.getChildAt(0).getLeft());
    }

    /** Editor text under a span with a bad colour or size keeps its own rather than turning clear or 0 high. */
    @Test
    public void editorTextKeepsItsLookUnderBadValues() {
        Spanned text = ZyEditorHelper.fromHtml("<x><span style=\"color:#zz;font-size:ab\">a</span></x>");
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertEquals(0, text.getSpans(0, text.length(), AbsoluteSizeSpan.class).length);
    }

    private static void measure(View view, int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }
}
