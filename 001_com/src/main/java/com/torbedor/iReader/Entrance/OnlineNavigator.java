/*
 * Launch helpers for in-app web content. The ActivityOnline variants clear the current book
 * status, put the URL and per-call options into extras and start for a result with code 4099; some
 * use the activity passed in, while others take APP's current activity and do nothing when there
 * is none. The web page variants post the launch to the UI thread and start ActivityWeb or
 * ActivityWebNoTitle. startPageOrWeb sends "page:" and "plugin:" URLs to PageRouter and everything
 * else to ActivityWeb.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.plugin.dync.PageRouter;
import com.torbedor.iReader.tools.Util;

public class OnlineNavigator {

    public static final String KEY_IS_ONLINE = "isOnline";

    /**
     * Written as naviIndex by startOnlineUrlOptions to mark that no navigation index applies.
     */
    public static final int NAVI_INDEX_NONE = -1;

    public OnlineNavigator() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public final static void startOnlineUrl(String url) {
        // An empty right string is passed rather than null, so ActivityOnline always finds a
        // "rightStr" extra.
        startOnlineUrlWithRightStr(url, "");
    }

    /* 启动在线浏览 */
    public final static void startOnlineUrlWithRightStr(String url, String rightStr) {
        // The target activity is APP's current one, not one chosen by the caller; with none
        // current the call silently does nothing.
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        activity.startActivityForResult(intent, 4099);
        // The transition is applied only once the decor view has a window token, so a launch from
        // an activity not yet attached still starts but without the animation.
        if (activity.getWindow() != null
                && activity.getWindow().getDecorView() != null
                && activity.getWindow().getDecorView().getWindowToken() != null) {
            Util.setStartActivitTransition(activity);
        }
    }

    public final static void startOnlineUrlWithNavi(final String url,
                                                    final int naviIndex, final String rightStr) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("naviIndex", naviIndex);
        intent.putExtra("rightStr", rightStr);
        activity.startActivityForResult(intent, 4099);
        // Unlike startOnlineUrlWithRightStr, the transition here is applied without checking for a
        // window token.
        Util.setStartActivitTransition(activity);
    }

    public final static void startOnlineUrlWithRight(
            Activity activity, String url, String rightStr) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public final static void startOnlineUrlWithBack(Activity activity, String url,
                                                    int argument, int back) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        // back is sent under "backAction" for ActivityOnline to read.
        intent.putExtra("backAction", back);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public final static void startOnlineUrlWithShelf(
            Activity activity, String url, boolean startShelef) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        // The key is spelled "startShelef" here and in the other ActivityOnline launchers, and
        // ActivityOnline must read it with that spelling.
        intent.putExtra("startShelef", startShelef);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }


    public final static void startOnlineUrlWithBundle(Activity activity, String url,
                                                      boolean needStartBookShelf, Bundle bundle) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("startShelef", needStartBookShelf);
        // The bundle is merged after url and startShelef are set, so a bundle holding either key
        // overrides the values written just above.
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    /**
     * 加载网页
     */
    public final static void startWebPage(final Activity activity, final String url,
                                          final boolean haveDownloadManager) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        // runOnUiThread starts at once when already on the UI thread and otherwise queues the
        // launch, so the null check runs on the caller's thread while the activity starts later.
        activity.runOnUiThread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                // Request code 24576 is shared by every ActivityWeb and ActivityWebNoTitle launch
                // in this class, so a caller cannot tell them apart by code alone.
                activity.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    public final static void startWebPageImmediate(final Activity activity,
                                                   final String url, final boolean haveDownloadManager, final boolean immediate) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                // Same as startWebPage except that immediate is also sent under "immediate".
                intent.putExtra("immediate", immediate);
                activity.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    /**
     * @param startShelef 是否需要退出是启动书架
     */
    public final static void startPageOrWeb(final Activity activity, final String url,
                                            final boolean startShelef, final boolean immediate, final int requestCode) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                // A null URL, or one with neither prefix, opens ActivityWeb with no result; for
                // example an http address goes here while "page:reader" would go to PageRouter.
                // The shelf flag is sent as "needStartBookShelf" here but as "startShelef" in the
                // router bundle.
                if (url == null || (!url.startsWith("page:") && !url.startsWith("plugin:"))) {
                    Intent intent = new Intent(activity, ActivityWeb.class);
                    intent.putExtra("url", url);
                    intent.putExtra("needStartBookShelf", startShelef);
                    activity.startActivity(intent);
                    if (activity.getWindow() != null
                            && activity.getWindow().getDecorView() != null
                            && activity.getWindow().getDecorView().getWindowToken() != null) {
                        // The cast requires the activity to be an ActivityBase; the transition is
                        // skipped when that activity is already stopped.
                        ActivityBase base = (ActivityBase) activity;
                        if (!base.isStoped()) {
                            Util.setStartActivitTransition(activity);
                        }
                    }
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("startShelef", startShelef);
                    // A ShowAdActivity caller gets the five-argument startPage with -1 and true,
                    // plus a left push-in with no exit animation; every other caller uses the
                    // three-argument form.
                    if (activity instanceof ShowAdActivity) {
                        PageRouter.startPage(activity, url, bundle, -1, true);
                        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.anim_none);
                    } else {
                        PageRouter.startPage(activity, url, bundle);
                    }
                }
            }
        });
    }

    public final static void startWebNoTitle(final Activity activity, final String url) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                Intent mIntent = new Intent();
                mIntent.setClass(activity, ActivityWebNoTitle.class);
                // URL.appendURLParam adds parameters to the URL before it is sent; the other
                // launchers here pass the URL unchanged.
                String tempstr = URL.appendURLParam(url);
                mIntent.putExtra("url", tempstr);
                activity.startActivityForResult(mIntent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    public final static void startOnlineUrlShelf(String url, boolean closeback) {
        // Turns the transition on and passes no back source, an empty from and startShelef false.
        startOnlineUrlOptions(url, closeback, false, "", true, false);
    }

    public final static void startOnlineUrlOptions(
            final String url, final boolean closeback, final boolean backFrom,
            final String from, boolean transition, boolean startShelef) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        // Every option extra is written, even empty or false ones, so ActivityOnline sees an
        // explicit value for each key.
        intent.putExtra("naviIndex", NAVI_INDEX_NONE);
        intent.putExtra("rightStr", "");
        intent.putExtra("closeback", closeback);
        intent.putExtra("backfrom", backFrom);
        intent.putExtra("from", from);
        intent.putExtra("startShelef", startShelef);
        activity.startActivityForResult(intent, 4099);
        if (transition) {
            Util.setStartActivitTransition(activity);
        } else {
            // Passing 0 for both animations makes Android show the new screen without the usual
            // slide.
            Util.overridePendingTransition(activity, 0, 0);
        }
    }
}
