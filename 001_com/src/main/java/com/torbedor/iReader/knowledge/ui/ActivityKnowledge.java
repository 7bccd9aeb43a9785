/*
 * Shows a knowledge page fragment in a window inset from the screen edges, locked to the
 * orientation given in the intent. onCreate sizes the window, then setupContent loads the fragment
 * from a plugin route into a plain content layout and puts a night shade view over the decor view.
 * When started in recover mode with a live cached bitmap, that bitmap is shown full-size on top
 * for 800 ms. It is then hidden and the cache is cleared through KnowledgeManager.
 */
package com.torbedor.iReader.knowledge.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import knowledge.KnowledgeManager;

public class ActivityKnowledge extends ActivityBase {

    /**
     * Insets in pixels, read once from app resources when the class loads; each is subtracted from
     * both sides of the window.
     */
    public static final int PORTRAIT_HORIZONTAL_PADDING = APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp_15);
    public static final int PORTRAIT_VERTICAL_PADDING = APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp_30);
    public static final int LANDSCAPE_VERTICAL_PADDING = APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp_128);
    public static final int LANDSCAPE_HORIZONTAL_PADDING = APP.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp_15);
    private FrameLayout contentLayout;
    private boolean isRecover = false;

    public ActivityKnowledge() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // On message code 200001 the whole decor view goes to KnowledgeManager for capture; every
        // message still reaches the base handler.
        if (msg.what == 200001) {
            KnowledgeManager.getInstance().captureView(getWindow().getDecorView());
        }
        return super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isPortrait = true;
        if (getIntent().getExtras() != null) {
            // Both extras default to portrait and no recovery when missing, and the same defaults
            // apply when the intent has no extras at all.
            isPortrait = getIntent().getExtras().getBoolean("intent_key_knowledge_is_portrait", true);
            isRecover = getIntent().getExtras().getBoolean("intent_key_knowledge_is_recover", false);
        }
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
//        关闭底部虚拟导航栏
        SystemBarUtil.closeNavigationBar(this);
        android.view.WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        // 设置高度和宽度
        int width, height;
        // isScreenPortrait comes from the base class, not from the requested flag. The landscape
        // branch swaps the axes: with DisplayWidth 1080, DisplayHeight 2340 and insets of 15 and
        // 128 px, width = 2340 - 256 = 2084 and height = 1080 - 30 = 1050.
        if (isScreenPortrait()) {
            width = DeviceInfor.DisplayWidth() - PORTRAIT_HORIZONTAL_PADDING * 2;
            height = DeviceInfor.DisplayHeight() - PORTRAIT_VERTICAL_PADDING * 2;
        } else {
            width = DeviceInfor.DisplayHeight() - LANDSCAPE_VERTICAL_PADDING * 2;
            height = DeviceInfor.DisplayWidth() - LANDSCAPE_HORIZONTAL_PADDING * 2;
        }
        layoutParams.width = width;
        layoutParams.height = height;
        this.getWindow().setAttributes(layoutParams);
        setupContent();
    }

    /**
     * 设置页面内容
     */
    private void setupContent() {
        // The fragment lives in contentLayout. The night shade and the recovery image are added to
        // the decor view after the content view, so they draw over it.
        contentLayout = new FrameLayout(this);
        setContentView(contentLayout);
        ViewGroup container = (ViewGroup) getWindow().getDecorView();
        NightShadowFrameLayout frameLayout = new NightShadowFrameLayout(getApplicationContext());
        container.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 加载知识页面
        BaseFragment fragment = PageRouter.createFragment(PageRouter.pluginUrl("pluginweb_bookbrowser") + "/KnowledgeFragment", getIntent().getExtras());
        getCoverFragmentManager().startFragment(fragment, contentLayout);
        // The image is shown only when recovering and the cached bitmap exists and is not
        // recycled, since drawing a recycled bitmap throws.
        if (isRecover &&
                KnowledgeManager.getInstance().getCachedBitmap() != null &&
                !KnowledgeManager.getInstance().getCachedBitmap().isRecycled()) {
            final ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(KnowledgeManager.getInstance().getCachedBitmap());
            container.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // After 800 ms the overlay is set to GONE but stays attached, and the cached bitmap is
            // cleared.
            getHandler().postDelayed(new Runnable() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void run() {
                    imageView.setVisibility(View.GONE);
                    KnowledgeManager.getInstance().clearCachedBitmap();
                }
            }, 800);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean isNeedShowShadow() {
        // A shadow is wanted when there is no fragment manager or more than one fragment is
        // stacked, so the knowledge fragment alone shows none.
        return getCoverFragmentManager() == null
                || getCoverFragmentManager().getFragmentCount() > 1;

    }
}
