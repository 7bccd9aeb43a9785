/*
 * Static helpers behind the emoticon-aware reply editor. They convert emoticons to and from a
 * compact underscore-joined string, build cache paths under a lazily read emoticon directory, pass
 * HTML parsing to ParserResultHelper, and filter EmotPackManager.packList by entrance. Pack
 * ownership is trusted only while the stored user name matches the current account. Purchase
 * gating opens the fee screen, and the order handlers close that screen and send the result back.
 * The editor view is built once per top fragment and reused, and keyboard heights are saved per
 * orientation in SPHelperTemp.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import app.editor.html.ParserResultHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZyEditorHelper {

    /**
     * Extra key on the result intent that handleEmotOrderFinish puts on the fee screen; it holds
     * the bought pack id, or -1 when the order's Code was not 0.
     */
    public static final String INTENT_KEY_EMOT_FEE_ID = "INTENT_KEY_EMOT_FEE_ID";

    /**
     * Portrait and landscape heights are kept under separate keys so that saving one never
     * overwrites the other; isLandscape decides which key is used.
     */
    private static final String portraitKeyboardHeightKey = "SP_KEY_KEYBOARD_HEIGHT_PORTRAIT";
    private static final String landscapeKeyboardHeightKey = "SP_KEY_KEYBOARD_HEIGHT_LANDSCAPE";

    /**
     * Returned by getKeyboardHeight when no height has been saved yet for the current orientation.
     */
    public static final int SP_DEFVALUE_KEYBOARD_HEIGHT = -1;

    public static final int PACK_OWN_NO = 0;//用户未拥有表情包
    public static final int PACK_OWN_YES = 1;//用户拥有表情包

    /**
     * Only PACK_FREE_NO is tested, by isNeedBuy and checkItemClick; any other is_free value makes
     * the pack usable without buying.
     */
    public static final int PACK_FREE_NO = 0;//表情包需要收费
    public static final int PACK_FREE_YES = 1;//表情包免费

    public static final int PACK_TYPE_CHAR = 0;//字符型
    public static final int PACK_TYPE_IMG = 1;//图片型

    public static final int STYLE_CHAR_SMALL = 0;
    public static final int STYLE_CHAR_MIDDLE = 1;
    public static final int STYLE_CHAR_LARGE = 2;

    /**
     * Passed through fromHtml to ParserResultHelper; MODE_FULL is the default, and
     * MODE_ONLY_EMOT_CHAR is used when only the plain text result is wanted.
     */
    public static final int MODE_FULL = 1;
    public static final int MODE_EMOT_CHAR = 2;
    public static final int MODE_ONLY_EMOT_CHAR = 3;


    /**
     * Compared as text with the comma-separated support_entrace of each pack in supportsEntrance;
     * a pack that lists 0 matches every caller.
     */
    public static final int ENTRANCE_ALL = 0;//不过滤入口
    public static final int ENTRANCE_TOPIC = 1;//专题回复
    public static final int ENTRANCE_REPLY = 2;//圈子书评回复
    public static final int ENTRANCE_DANMU = 3;//弹幕回复
    public static final int ENTRANCE_IDEA = 4;//笔记
    public static final int ENTRANCE_VOICE_COMMENT = 5;//读书声
    public static final int ENTRANCE_VOICE_REPLY = 6;//读书声回复
    public static final int ENTRANCE_BANLI_COMMENT = 7;//班里回复（评论）
    public static final int ENTRANCE_BOOK_COMMENT = 8;//书页内的书评
    @VersionCode(760)
    public static final int ENTRANCE_FULLSCREEN_TALK = 98;//全屏书评
    @VersionCode(750)
    public static final int ENTRANCE_NOT_FULLSCREEN = 99;//非全屏


    /**
     * Filled from PATH.getEmotDir() on first use by the three path getters, and read again
     * whenever it is empty.
     */
    private static String emotDir;
    //记录登陆的账号下表情包信息是否更新过
    //如果切换了账号 那就重新更新
    private static final String assetUserKey = "SP_KEY_ZYEDITOR_ASSET_USR";

    /**
     * One emoticon in memory; only name, packId, emotId, width and height go into the save string,
     * so strChar and type do not survive a round trip through getStrSaveFormat and
     * getEmotSaveFormat.
     */
    public static class EmotSaveFormat {
        public int packId;
        public int emotId;

        public String name;

        public String strChar;//字符型
        public int type;//0字符型 1图片型

        public int width;
        public int height;
    }


    //格式: name_packId_emotId_width_height，bCopy时宽高放大1.25倍
    public static String getStrSaveFormat(EmotSaveFormat format, boolean bCopy) {
        // A null format gives an empty string, not null.
        StringBuilder sb = new StringBuilder("");
        if (null != format) {
            sb.append(format.name);
            sb.append("_");
            sb.append(format.packId);
            sb.append("_");
            sb.append(format.emotId);
            sb.append("_");
            // For a copy both sides are scaled by 1.25 and truncated, e.g. width 40 gives 50 and
            // width 37 gives 46 (from 46.25).
            sb.append(bCopy ? (int) (format.width * 1.25) : format.width);
            sb.append("_");
            sb.append(bCopy ? (int) (format.height * 1.25) : format.height);
        }
        return sb.toString();
    }

    public static String getStrSaveFormat(EmotSaveFormat format) {
        return getStrSaveFormat(format, false);
    }

    /**
     * Needs at least five underscore-separated parts, and parts after the fifth are ignored. Any
     * number that fails to parse makes the result null instead of throwing.
     */
    public static EmotSaveFormat getEmotSaveFormat(String str) {
        if (StringUtil.isEmpty(str))
            return null;
        // e.g. "smile_2_15_40_40" gives name smile, packId 2, emotId 15 and a 40x40 size; a name
        // that contains '_' shifts the numeric fields, so parsing fails and null is returned.
        String[] split = str.split("_");
        if (split.length > 4) {
            try {
                EmotSaveFormat format = new EmotSaveFormat();
                format.name = split[0];
                format.packId = Integer.parseInt(split[1]);
                format.emotId = Integer.parseInt(split[2]);
                format.width = Integer.parseInt(split[3]);
                format.height = Integer.parseInt(split[4]);
                return format;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps the text before the first underscore in brackets, e.g. "smile_2_15_40_40" gives
     * "[smile]". With no underscore, or with one at index 0, the result is empty.
     */
    public static String getEmotSimpleFormat(String strSaveFormat) {
        if (TextUtils.isEmpty(strSaveFormat)) return "";
        int index = strSaveFormat.indexOf("_");
        if (index > 0) {
            return "[" + strSaveFormat.substring(0, index) + "]";
        }
        return "";
    }

    /**
     * File names are joined to emotDir with no separator added, so the zip, pack icon and emoticon
     * icon paths differ only by their "packzip_", "pack_" or empty prefix.
     */
    public static String getPackIconZipPath(int packId) {
        if (StringUtil.isEmpty(emotDir))
            emotDir = PATH.getEmotDir();
        return emotDir + "packzip_" + packId;
    }

    public static String getEmotIconPath(int emotId) {
        if (StringUtil.isEmpty(emotDir))
            emotDir = PATH.getEmotDir();
        return emotDir + emotId;
    }

    public static String getPackIconPath(int packId) {
        if (StringUtil.isEmpty(emotDir))
            emotDir = PATH.getEmotDir();
        return emotDir + "pack_" + packId;
    }

    /**
     * The fromHtml overloads all end in ParserResultHelper; when no mode or keyboard height is
     * given they pass MODE_FULL and -1.
     */
    public static Spanned fromHtml(String source) {
        return fromHtml(source, MODE_FULL);
    }

    public static android.text.Spanned fromHtml(ParserResultInfo parserResultInfo) {
        return ParserResultHelper.fromResultInfo(parserResultInfo, MODE_FULL, -1);
    }

    public static Spanned fromHtml(String source, int mode) {
        return fromHtml(source, mode, -1);
    }

    public static Spanned fromHtml(String source, int mode, int keyboardHeight) {
        return ParserResultHelper.fromHtml(source, mode, keyboardHeight);
    }

    /**
     * Parses with MODE_ONLY_EMOT_CHAR and then drops all spans through toString, so the caller
     * gets plain text only.
     */
    public static String fromHtmlOnlyHandleEmot(String source) {
        return ParserResultHelper.fromHtml(source, MODE_ONLY_EMOT_CHAR, -1).toString();
    }

    /**
     * Returns a new list in packList order holding the packs whose support_entrace accepts the
     * given entrance. It is empty when packList is null or empty, and packs with an empty
     * support_entrace are never included.
     */
    public static List<EmotPackInfo> getLstEmot(int entrace) {
        List<EmotPackInfo> lstEmot = new ArrayList<>();
        EmotPackInfo packInfo;
        if (null != (EmotPackManager.packList) && EmotPackManager.packList.size() > 0) {
            for (int i = 0; i < EmotPackManager.packList.size(); i++) {
                packInfo = EmotPackManager.packList.get(i);
                if (supportsEntrance(entrace, packInfo.support_entrace)) {
                    lstEmot.add(packInfo);
                }
            }
        }
        return lstEmot;
    }

    // 1:专题,4:笔记，0:所有, 1,4形式为多个，传入"1,4"
    private static boolean supportsEntrance(int fromType, String supports) {
        if (StringUtil.isEmpty(supports))
            return false;
        String[] types = supports.split(",");
        String allTypes = String.valueOf(0);
        String strFromType = String.valueOf(fromType);

        for (String type : types) {
            if (type.trim().equals(allTypes) || type.trim().equals(strFromType))
                return true;
        }
        return false;
    }


    /**
     * Rechecks pack assets through EmotPackManager; checkItemClick calls it when paid packs are
     * not ready yet.
     */
    public static void updateCurUsrAsset() {
        EmotPackManager.checkPackAssets();
    }

    /**
     * True while the user name saved by updateAssetFinish differs from the current account's.
     * After an account switch, isNeedBuy therefore ignores own flags until the assets are
     * refreshed and the new name is saved.
     */
    public static boolean getNeedUpdateAsset() {
        String usr = SPHelperTemp.getInstance().getString(assetUserKey, "");
        return !usr.equals(Account.getInstance().getUserName());
    }

    public static void updateAssetFinish() {
        SPHelperTemp.getInstance().setString(assetUserKey, Account.getInstance().getUserName());
    }

    /**
     * Runs on the UI thread. When Data.Code is 0, the pack id in Body is marked owned. If the
     * current screen is ActivityFee or ActivityReFee, that id is returned as the activity result
     * and the screen is finished. Any server Msg is shown as a toast, and all exceptions are
     * swallowed.
     */
    public static void handleEmotOrderFinish(final JSONObject json) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = json.optJSONObject("Data");
                    int packId = -1;
                    // A missing Code defaults to -1 and counts as failure, so packId stays -1 in
                    // the result intent.
                    if (jsonObject.optInt("Code", -1) == 0) {
                        packId = jsonObject.optInt("Body");
                        EmotPackManager.markPackOwned(packId);
                    }

                    // Only the two fee activities are finished; any other current activity is left
                    // alone, but the toast is still shown.
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        intent.putExtra(INTENT_KEY_EMOT_FEE_ID, packId);
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }

                    String msg = jsonObject.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg))
                        APP.showToast(msg);
                } catch (Exception e) {
                }
            }
        });
    }

    @VersionCode(760)
    public static void handleEmotVipOrderFinish(final JSONObject json) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = json.optJSONObject("Data");
                    if (jsonObject.optInt("Code", -1) == 0) {
                        EmotPackManager.checkPackAssets();
                    }

                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }

                    String msg = jsonObject.optString("Msg", "");
                    if (!StringUtil.isEmpty(msg))
                        APP.showToast(msg);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * The editor view reports show with two heights and hide when it closes; handleReplyJs uses
     * usableHeight to tell the web page how much space the keyboard area takes.
     */
    public interface IUIListener {
        void show(int maxViewHeight, int usableHeight);

        void hide();
    }

    /**
     * Handles a reply request from page script. It reads Data, opens the shared editor through
     * handleReplyInner with a 2000-character limit, and posts the submitted text to
     * URL_EDITOR_REPLY. The optional func names are page functions that are called when the
     * keyboard opens or closes.
     */
    public static void handleReplyJs(final JSONObject jsonObject, final WebView webView) {
        JSONObject jsonData = jsonObject.optJSONObject("Data");
        final String topicId = jsonData.optString("topicId");
        // optInt gives 0 when parentId is missing or not a number, so the value sent is then "0".
        final String parentId = String.valueOf(jsonData.optInt("parentId"));
        final String to = jsonData.optString("to");
        final String toUser = jsonData.optString("toUser");
        String hint = jsonData.optString("hint");
        JSONObject funcObj = jsonData.optJSONObject("func");
        String funcOpen = "";
        String funcClose = "";
        // Function names are read only when a WebView is present; otherwise they stay empty and
        // show and hide return at once.
        if (funcObj != null && webView != null) {
            funcOpen = funcObj.optString("keyboardOpen");
            funcClose = funcObj.optString("keyboardClose");
        }


        // With no explicit hint but a target user, the hint becomes the reply prefix plus that
        // user name.
        if (StringUtil.isEmpty(hint) && !StringUtil.isEmpty(toUser)) {
            hint = "回复：" + toUser;
        }

        if (StringUtil.isEmpty(hint)) {
            hint = "";
        }

        final String keyboardOpen = funcOpen;
        final String keyboardClose = funcClose;

        handleReplyInner(parentId, hint, 2000, new IInteractListener() {
            @Override
            public void submit(final ZyEditorView view, String strReply) {
                // The same map is filled completely, signed by signParamsWithAccount, then
                // URL-encoded and posted, so new fields must be added before the signing call.
                String url = URL.appendURLParam(URL.URL_EDITOR_REPLY);
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("content", strReply);
                params.put("topicId", topicId);
                params.put("parentId", parentId);
                params.put("res", "");
                params.put("to", to);
                BaseAccountLogin.signParamsWithAccount(params);
                final HttpChannel channel = new HttpChannel();
                channel.setListener(new HttpChannelListener() {
                    @Override
                    public void onHttpEvent(HttpRequestTask task, int msgType, Object resultObj) {
                        // msgType 0 is treated as a network failure and 5 as a response body; any
                        // other type is ignored and leaves the progress dialog as it is.
                        switch (msgType) {
                            case 0:
                                APP.hideProgressDialog();
                                APP.showToast(R.string.network_general_error);
                                break;
                            case 5:
                                try {
                                    APP.hideProgressDialog();
                                    JSONObject object = new JSONObject(resultObj.toString());
                                    // 发表成功
                                    if (0 == object.optInt("code")) {
                                        APP.showToast(R.string.editor_submit_success);
                                        // Closing the editor and reloading the WebView are view
                                        // operations, so they are posted to the UI thread.
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (view != null) {
                                                    view.disapear();
                                                }
                                                if (webView != null) {
                                                    webView.scrollTo(0, 0);
                                                    // Drops the showBox flag before reloading, e.g.
                                                    // "page?id=3&showBox=1" becomes "page?id=3" and
                                                    // "page?showBox=1" becomes "page".
                                                    String url_reload = webView.getOriginalUrl().replace("&showBox=1", "").replace("?showBox=1", "");
                                                    webView.loadUrl(url_reload);
                                                }
                                            }
                                        });
                                    } else {// 发表失败
                                        // The server's msg overrides the generic failure text only
                                        // when it is not empty.
                                        String strMsg = APP.getResources().getString(R.string.editor_submit_fail);
                                        String msg = object.optString("msg");
                                        if (!StringUtil.isEmpty(msg))
                                            strMsg = msg;
                                        APP.showToast(strMsg);
                                    }
                                } catch (JSONException e) {
                                }
                                break;
                        }
                    }
                });
                try {
                    // When the network type is -1 nothing is sent. Otherwise the progress dialog
                    // appears only after the post has started, and cancelling it cancels that
                    // channel.
                    if (PluginRely.getNetTypeImmediately() == -1){
                        APP.showToast(R.string.network_general_error);
                    }else {
                        // UTF-8 is always supported, so the empty catch below is never reached by
                        // this call.
                        channel.postBytes(url, Util.getUrledParamStr(params).getBytes("UTF-8"));
                        APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object aObject) {
                                channel.cancel();
                            }
                        });
                    }

                } catch (UnsupportedEncodingException e) {
                }
            }

            @Override
            public void insertBook(ZyEditorView view, String reply) {

            }

            @Override
            public void insertImg(ZyEditorView view) {
            }
        }, new IUIListener() {
            @Override
            public void show(int maxViewHeight, final int usableHeight) {

                // Does nothing when the page gave no keyboardOpen function.
                if (StringUtil.isEmpty(keyboardOpen)) {
                    return;
                }
                // Runs 100 ms later and reads the editor's control bar height at that time, not
                // when show was called.
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (webView != null && !StringUtil.isEmpty(keyboardOpen)) {
                            float density = APP.getResources().getDisplayMetrics().density;
                            // The casts rely on the current activity being an ActivityBase, which
                            // handleReplyInner checked before it showed the editor.
                            BaseFragment fragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                            int controlBarHeight = 0;
                            if (fragment != null && fragment.mEditorView != null) {
                                controlBarHeight = fragment.mEditorView.getControlBarHeight();
                            }
                            // Converts pixels to density-independent units, e.g. usableHeight 600
                            // plus a control bar of 120 at density 3.0 gives 240, so the page runs
                            // keyboardOpen(240).
                            int height = (int) ((usableHeight + controlBarHeight) / density);
                            webView.loadUrl("javascript:" + keyboardOpen + "(" + height + ")");
                        }
                    }
                }, 100);
            }

            @Override
            public void hide() {
                // Like show, this does nothing without a keyboardClose function and calls the page
                // after 100 ms.
                if (StringUtil.isEmpty(keyboardClose)) {
                    return;
                }
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (webView != null && !StringUtil.isEmpty(keyboardClose)) {
                            webView.loadUrl("javascript:" + keyboardClose + "()");
                        }
                    }
                }, 100);
            }

        });
    }


    /**
     * Does nothing when listener is null, when the current activity is not an ActivityBase, or
     * when there is no top fragment. The editor is built and configured only the first time for
     * each fragment; later calls reuse it and only update hint and listeners, so a different
     * maxLen has no effect after the first call.
     */
    public static void handleReplyInner(final String parentId, final String hint, final int maxLen, final IInteractListener listener, final IUIListener uiListener) {
        if (listener == null)
            return;
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof ActivityBase))
                        return;
                    BaseFragment topFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                    if (topFragment != null) {
                        if (topFragment.mEditorView == null) {
                            topFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                            topFragment.mEditorView.initControlBar(ENTRANCE_REPLY, maxLen, listener);
                            // The view is added hidden and made visible only after hint and
                            // listeners are set, so it never shows with an earlier caller's state.
                            topFragment.mEditorView.setVisibility(View.INVISIBLE);
                            ((ViewGroup) topFragment.getView()).addView(topFragment.mEditorView);

                            // The window is switched to pan mode when the editor is first
                            // attached, and later calls do not set it again.
                            APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }

                        topFragment.mEditorView.updateEditTextHint(parentId, hint);
                        topFragment.mEditorView.setUIListener(uiListener);
                        topFragment.mEditorView.setInteractListener(listener);
                        topFragment.mEditorView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    @VersionCode(750)
    public static void handleNotFullScreen(String hint, final String hint2, int maxLen, boolean useImg, final String textTagTitle, final String textTag, final String extra, final IInteractListener listener, final IUIListener uiListener) {
        if (listener == null)
            return;
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof ActivityBase))
                        return;
                    BaseFragment topFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                    if (topFragment != null) {
                        if (topFragment.mEditorView == null) {
                            topFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                            topFragment.mEditorView.initControlBarNotFullScreen(ENTRANCE_NOT_FULLSCREEN, maxLen, useImg, textTagTitle, textTag, listener);
                            topFragment.mEditorView.setVisibility(View.INVISIBLE);
                            ((ViewGroup) topFragment.getView()).addView(topFragment.mEditorView);

                            APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }

                        topFragment.mEditorView.updateEditTextHint(hint, hint2);
                        topFragment.mEditorView.setUIListener(uiListener);
                        topFragment.mEditorView.setInteractListener(listener);
                        topFragment.mEditorView.setVisibility(View.VISIBLE);

                        if (!StringUtil.isEmpty(extra)) {
                            topFragment.mEditorView.getViewEditText().setTextFormated(extra);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public static void handleEditTopicJs(final JSONObject jsonObject) {
        // Returns before posting when there is no current activity; page failures inside the
        // runnable are swallowed.
        if (APP.getCurrActivity() == null) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonData = jsonObject.optJSONObject("Data");
                    String circleId = jsonData.optString("circleId");
                    String topicId = jsonData.optString("topicId");
                    boolean caUpImg = jsonData.optBoolean("caUpImg");
                    String upImgToast = jsonData.optString("upImgToast");
                    String activityId = jsonData.optString("activityId");
                    String activityDesc = jsonData.optString("activityDesc");
                    // The whole Data object is also mapped onto ParserResultInfo, field by field,
                    // and passed along as a Parcelable.
                    ParserResultInfo parserResultInfo = JSON.parseObject(jsonData.toString(), ParserResultInfo.class);

                    String fragmentType = "pluginwebdiff_bookdetail";
                    // The target fragment is addressed by the plugin URL for
                    // "pluginwebdiff_bookdetail" plus the fragment class name.
                    String fragmentName = com.torbedor.iReader.plugin.dync.PageRouter.pluginUrl(fragmentType) + "/BookCommentFragmentNew";

                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", ZyEditorHelper.ENTRANCE_TOPIC);
                    bundle.putInt("maxCount", 2000);
                    bundle.putString("circleId", circleId);
                    bundle.putString("topicId", topicId);
                    bundle.putBoolean("caUpImg", caUpImg);
                    bundle.putString("upImgToast", upImgToast);
                    bundle.putParcelable("parserResultInfo", parserResultInfo);
                    bundle.putString("activityId", activityId);
                    bundle.putString("activityDesc", activityDesc);
                    // Opens the topic editor page with request code 8456, limited to 2000
                    // characters and the topic entrance.
                    com.torbedor.iReader.plugin.dync.PageRouter.startPage(APP.getCurrActivity(), fragmentName, bundle, 8456, true);

                } catch (Exception e) {
                }
            }
        });
    }

    //横竖屏的键盘高度分开存储
    public static boolean isLandscape() {
        // False when there is no current activity, so keyboard heights then go to the portrait
        // key.
        return APP.getCurrActivity() == null ? false : APP.getCurrActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getKeyboardHeight() {
        return isLandscape() ? SPHelperTemp.getInstance().getInt(landscapeKeyboardHeightKey, SP_DEFVALUE_KEYBOARD_HEIGHT) : SPHelperTemp.getInstance().getInt(portraitKeyboardHeightKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
    }

    /**
     * Saves under the orientation active at call time, so a height measured just before rotating
     * is filed under the old orientation.
     */
    public static void setKeyboardHeight(int keyboardHeight) {
        if (isLandscape()) {
            SPHelperTemp.getInstance().setInt(landscapeKeyboardHeightKey, keyboardHeight);
        } else {
            SPHelperTemp.getInstance().setInt(portraitKeyboardHeightKey, keyboardHeight);
        }
    }

    /**
     * Returns 0 when context is null or no navigation bar is detected; otherwise returns the
     * system dimen navigation_bar_height in pixels.
     */
    public static int getNavigationHeight(Context context) {
        if (context == null) {
            return 0;
        }
        return navigationBarExist(context) ? context.getResources().getDimensionPixelSize(context.getResources().getIdentifier("navigation_bar_height", "dimen", "android")) : 0;
    }

    /**
     * With no permanent menu key and no back key, a navigation bar is assumed without measuring.
     * When a hardware key exists, the bar counts only if the real display is larger than the
     * usable area in either dimension, e.g. a real height of 1920 against a usable 1794.
     */
    public static boolean navigationBarExist(Context context) {
        if (context == null) {
            return false;
        }
        boolean hasMenuKey = true;
        boolean hasBackKey = true;

        hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean ret = hasMenuKey || hasBackKey ? false : true;
        if (!ret) {
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            // Below API 17 the real metrics stay at zero, the differences are never positive, and
            // the result is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealMetrics(realDisplayMetrics);
            }
            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            boolean h = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
            ret = h ? true : false;
        }
        return ret;
    }

    /**
     * The cache key is the emoticon path when isEmot is set and the pack icon path otherwise, and
     * packId supplies the id in both cases. A cached, unrecycled bitmap is shown at once.
     * Otherwise the image is cleared and, when a url is given, loaded with the key stored as the
     * view tag.
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int packId, String url) {
        String cacheKey = isEmot ? getEmotIconPath(packId) : getPackIconPath(packId);
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), cacheKey);
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageBitmap(null);
            if (StringUtil.isEmpty(url)) {
                return;
            }
            imageView.setTag(cacheKey);
            VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.mBitmap;
                    // A reused ImageView may have been given another key by then, so the bitmap is
                    // set only when the response key still equals the view's tag.
                    if (bitmap != null && !bitmap.isRecycled() && imageView.getTag() != null && response.mCacheKey.equals(imageView.getTag())) {
                        imageView.setImageBitmap(response.mBitmap);
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }
            });
        }
    }

    /**
     * Only paid packs can need buying, and then only when the own flag is unset or cannot be
     * trusted. For example, is_free 0 with own 1 still needs buying after an account switch, until
     * assets are refreshed.
     */
    public static boolean isNeedBuy(final EmotPackInfo packInfo) {
        boolean bUser = !getNeedUpdateAsset() && PACK_OWN_YES == packInfo.own;
        return packInfo.is_free == PACK_FREE_NO && !bUser;
    }

    /**
     * Returns false with a toast when the network type is -1.
     */
    public static boolean checkNet() {
        if (Device.getNetType() != -1) return true;

        APP.showToast(R.string.online_net_error_tip);
        return false;
    }

    /**
     * Returns true only when the emoticon may be inserted. For paid packs it first sends a
     * logged-out user to login and, while EmotPackManager is not ready, starts an asset refresh;
     * either way it returns false. Free packs skip those checks and isNeedBuy is false for them.
     * Quick repeated taps are dropped.
     */
    public static boolean checkItemClick(final EmotPackInfo packInfo, final EmotInfo emotInfo, String bookId, String bookName, int circleId) {
        // Computed before the login and readiness checks, so those branches return false without
        // using it.
        boolean bNeedBuy = isNeedBuy(packInfo);
        if (packInfo.is_free == PACK_FREE_NO) {
            // 判断登陆状态
            if (!PluginRely.isLoginSuccess()) {
                if (Util.inQuickClick())
                    return false;
                LoginLauncher.launchLogin(APP.getCurrActivity());
                return false;
            }

            if (!EmotPackManager.ready) {
                if (Util.inQuickClick())
                    return false;
                if (checkNet())
                    updateCurUsrAsset();
                return false;
            }
        }

        if (bNeedBuy) {
            if (checkNet()) {
                if (Util.inQuickClick())
                    return false;
                startActivityFee(packInfo.id, bookId, bookName, circleId);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the fee URL by appending pack id, book id, book name and circle id to
     * URL_EDITOR_EMOT_ORDER. It then starts ActivityFee for a result with request code 8454.
     * Nothing happens without a current activity.
     */
    public static void startActivityFee(int packId, String bookId, String bookName, int circleId) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            String urlBase = URL.URL_EDITOR_EMOT_ORDER;

            Intent i = new Intent(act, ActivityFee.class);
            Bundle b = new Bundle();
            b.putString("feeUrl", urlBase + packId + "&bid=" + bookId + "&bname=" + bookName + "&type=" + circleId);
            i.putExtras(b);
            act.startActivityForResult(i, 8454);
            Util.overridePendingTransition(act, R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * Gives every EmotSpan in the text one shared callback that redraws the view when a span's
     * drawable is invalidated. Text that is null, or not Spanned, is left alone.
     */
    public static void initEmotDrawableCallback(CharSequence text, final View view) {
        if (text == null || view == null)
            return;
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            int spanStart = 0;
            int spanEnd = text.length();

            EmotSpan[] emotSpans = spanned.getSpans(spanStart, spanEnd, EmotSpan.class);
            if (null != emotSpans && emotSpans.length > 0) {
                EmotSpan.InvalidateCallback invalidateCallback = new EmotSpan.InvalidateCallback() {
                    @Override
                    public void invalidateDrawable(@NonNull Drawable who) {
                        view.invalidate();
                    }
                };
                for (EmotSpan emotSpan : emotSpans) {
                    emotSpan.setEmotCallback(invalidateCallback);
                }
            }
        }
    }

    /**
     * Turns replacement spans into bracketed names for copying. Each span's covered text is read
     * as a save string, and its bracketed name is inserted after the span before the span's range
     * is deleted. For example, "hi " followed by a span over "smile_2_15_40_40" becomes "hi
     * [smile]".
     */
    public static String getClipTextFromSpanned(CharSequence charSequence) {
        if (charSequence == null) {
            return "";
        }
        if (!(charSequence instanceof Spanned)) {
            return charSequence.toString();
        }

        SpannableStringBuilder textFormated = new SpannableStringBuilder(charSequence);
        ReplacementSpan[] replacementSpans = textFormated.getSpans(0, textFormated.length(), ReplacementSpan.class);
        if (null != replacementSpans && replacementSpans.length > 0) {
            // The text is read again on each pass, so offsets come from the text as already
            // edited. A span whose text has no name part gives an empty insert, and its text is
            // simply removed.
            for (int i = replacementSpans.length - 1; i >= 0; i--) {
                int spanStart = textFormated.getSpanStart(replacementSpans[i]);
                int spanEnd = textFormated.getSpanEnd(replacementSpans[i]);
                String strSaveFormat = textFormated.toString().substring(spanStart, spanEnd);
                String strInsert = getEmotSimpleFormat(strSaveFormat);
                textFormated.insert(spanEnd,strInsert);
                textFormated.delete(spanStart, spanEnd);
            }
        }
        return textFormated.toString();
    }

    /**
     * One instance is shared by every caller of getEmotColorDrawable, so a change to its color or
     * bounds is seen by all of them.
     */
    private static ColorDrawable emotColorDrawable;

    //共用同一个ColorDrawable实例
    public static ColorDrawable getEmotColorDrawable() {
        if (emotColorDrawable == null) {
            emotColorDrawable = new ColorDrawable();
        }
        return emotColorDrawable;
    }

    /**
     * Callbacks from the editor view. submit receives the entered content; handleReplyJs
     * implements only submit and leaves insertBook and insertImg empty.
     */
    public interface IInteractListener {
        void submit(ZyEditorView view, String replyContent);

        void insertBook(ZyEditorView view, String bookInfo);

        void insertImg(ZyEditorView view);
    }

}
