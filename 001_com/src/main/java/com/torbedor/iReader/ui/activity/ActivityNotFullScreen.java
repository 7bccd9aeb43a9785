/*
 * Shows one fragment as a sheet beneath a title bar with a close button, pushed down by a top
 * margin over a transparent root so the activity below stays visible. The fragment is built in
 * beforeOnCreate from the intent: a book-list detail page when bookListId is present, otherwise a
 * plugin page or a WebFragment for the url; later intents can replace it through onNewIntent.
 * WebFragment pages get title and pull defaulting off and immersive handling off, and titles
 * reported by the web view replace the title text. On finish a book-list detail page returns its
 * favorite and like counts.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class ActivityNotFullScreen extends ActivityBase {
    private BaseFragment fragment;
    protected ViewGroup viewContainer;
    private TextView titleNameView;
    private String title;
    private View titleBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_fullscreen);
        // The transparent root lets the activity below show through the area above the title bar.
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.transparent));
        titleBar = findViewById(R.id.rl_title);
        titleNameView = (TextView) findViewById(R.id.rl_title_name);
        // Reads title and fragment, which only buildFragment assigns, through beforeOnCreate or
        // onNewIntent; title may be null when the extra is absent.
        titleNameView.setText(title);
        viewContainer = (ViewGroup) findViewById(R.id.view_container);
        try {
            // A null fragment, left when beforeOnCreate called finish, also reaches this call; any
            // exception goes to CrashHandler.throwCustomCrash.
            getCoverFragmentManager().startFragment(fragment, viewContainer);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
        findViewById(R.id.rl_title_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // false writes the margin into the existing params object only; the first layout pass
        // picks it up without setLayoutParams.
        updateTopMargin(false);
        bindWebViewTitle();
        // The window fills the screen with gravity bottom; the visible gap at the top comes from
        // the title bar margin, not the window size.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.width= WindowManager.LayoutParams.MATCH_PARENT;
        lp.height= WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        // Touches outside the sheet do not close it.
        setFinishOnTouchOutside(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // Returning true for 920009 short-circuits the OR below, so the base class never sees
            // that message; other messages go to the base handler.
            case 920009:
                finish();
                result = true;
                break;
            default:
                break;
        }
        return result || super.handleMessage(msg);
    }
    /**
     * Top margin is a fixed 100dp in multi-window mode, otherwise a quarter of the longer screen
     * side. Example: 1080x2340 portrait gives 2340/4 = 585px. layout=true reapplies params, needed
     * once the view is already laid out.
     */
    private void updateTopMargin(boolean layout) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        if (APP.isInMultiWindowMode) {
            params.topMargin = Util.dipToPixel2(this, 100);
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 非多窗口模式
            int w_screen = dm.widthPixels;
            int h_screen = dm.heightPixels;
            if (w_screen < h_screen) { // 竖屏
                params.topMargin = h_screen / 4;
            } else { // 横屏模式
                params.topMargin = w_screen / 4;
            }
        }
        if (layout) {
            titleBar.setLayoutParams(params);
        }
    }
    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        updateTopMargin(true);
    }

    @Override
    protected void beforeOnCreate() {
        // buildFragment returns null for a null intent, in which case finish is requested.
        fragment = buildFragment(getIntent());
        // Arguments are patched before onCreate attaches the fragment, so the WebFragment sees
        // them from the start.
        applyWebFragmentArguments();

        if (fragment == null) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null result keeps the current fragment and starts nothing; the argument patch then
        // reruns on the old fragment, where it only re-sets keys.
        BaseFragment newFragment = buildFragment(intent);
        if (newFragment != null) {
            fragment = newFragment;
        }
        applyWebFragmentArguments();
        if (newFragment == null) {
            return;
        }
        try {
            // Unlike onCreate, no container is passed and bindWebViewTitle is not called for the
            // new fragment.
            getCoverFragmentManager().startFragment(newFragment);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

    private BaseFragment buildFragment(Intent intent) {
        if (intent == null) {
            return null;
        }

        // Incoming extras are passed on together with the keys added below.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // title is overwritten on every call, even when the method returns early for a book list.
        title = intent.getStringExtra("BUNDLE_KEY_NOT_FULLSCREEN_TITLE");
        String bookListId = intent.getStringExtra("bookListId");
        // bookListId takes priority: any url extra is ignored for book lists.
        if (!StringUtil.isEmpty(bookListId)) {
            return BookListDetailFragment.newInstance(bookListId);
        }

        String url = intent.getStringExtra("url");
        bundle.putString("url", url);
        bundle.putString("rightStr", intent.getStringExtra("rightStr"));
        bundle.putBoolean("hideRightIcon", true);

        // A url with no plugin page falls back to a WebFragment built from the same bundle.
        BaseFragment result = PageRouter.createPluginFragment(url, bundle);
        if (result == null) {
            result = WebFragment.createWithArgs(bundle);
        }
        return result;
    }

    /**
     * Fills isShowTitle and isEnablePull only when the caller left them out, but always sets
     * needHandleImmersive to false. Example: extras with isEnablePull=true keep pull enabled while
     * the title stays hidden.
     */
    private void applyWebFragmentArguments() {
        if (fragment == null) {
            return;
        }
        if (fragment instanceof WebFragment) {
            Bundle args = fragment.getArguments();
            if (args != null) {
                if (!args.containsKey("isShowTitle")) {
                    args.putBoolean("isShowTitle", false);
                }

                if (!args.containsKey("isEnablePull")) {
                    args.putBoolean("isEnablePull", false);
                }
                args.putBoolean("needHandleImmersive", false);
            }
        }
    }

    private void bindWebViewTitle() {
        if (fragment == null) {
            return;
        }
        if (fragment instanceof WebFragment) {
            CustomWebView webView = ((WebFragment) fragment).getWebView();
            // Registers, through init, a listener that reacts only to event type 4.
            webView.init(new OnWebViewEventListener() {
                @Override
                public void onWebViewEvent(CustomWebView view, int type, Object data) {
                    switch (type) {
                        // 事件 4 携带页面标题
                        case 4:
                            String title = (String) data;
                            // Empty titles and titles containing bookapp.example are ignored,
                            // keeping the previous title text.
                            if (!TextUtils.isEmpty(title) && !title.contains("bookapp.example") && titleNameView != null) {
                                titleNameView.setText(title);
                            }
                            break;

                        case 1:
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // mControl, when set, can consume a key event before normal dispatch.
        if ((mControl != null) && mControl.dispathKey(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Translucent bars on, swipe-back and night mode off, regardless of the intent.
     */
    @Override
    protected boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected boolean isSupportNight() {
        return false;
    }


    @Override
    public void finish() {
        // Only the first fragment in the cover manager is checked; the result is set before
        // super.finish so the caller receives collect and doLike with RESULT_OK.
        if (getCoverFragmentManager().getFragmentByIndex(0) instanceof BookListDetailFragment) {//书单详情返回收藏、点赞数
            BookListDetailFragment bookListDetailFragment = (BookListDetailFragment) getCoverFragmentManager().getFragmentByIndex(0);
            if (bookListDetailFragment != null && bookListDetailFragment.getDetailBean() != null) {
                Intent intent = new Intent();
                intent.putExtra("collect", bookListDetailFragment.getDetailBean().mFavNum);
                intent.putExtra("doLike", bookListDetailFragment.getDetailBean().mLikeNum);
                this.setResult(RESULT_OK, intent);
            }
        }

        // Any Throwable from finishing or the animation call is logged rather than rethrown.
        try {
            super.finish();
            // No enter animation; the sheet slides out toward the bottom.
            Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }
}
