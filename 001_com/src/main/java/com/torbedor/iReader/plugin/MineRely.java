/*
 * Exposes host account, message-count, avatar-frame, activity-entry, guide and navigation
 * operations to the Mine page plugin as static methods. Each method forwards to a host singleton
 * or helper and keeps no state of its own. RequestJson and ResponseJson hold JSON key names, and
 * buildSignMap uses the request keys to add identity, a timestamp and a signature to a caller's
 * parameter map.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatarFrameInfo;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;

import java.util.Map;

import mine.MineActivityHelper;

/**
 * 「我的」插件依赖于宿主的接口及数据
 */
public class MineRely {

    public MineRely() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Handed to AvatarFrameManager by setAvatarRequestListener; nothing in this class calls
     * onLoadComplete.
     */
    @VersionCode(730)
    public static interface IRequestListener{
        void onLoadComplete();
    }

    /**
     * Key names written by buildSignMap; although an inner class, its compile-time constants are
     * reachable as RequestJson.X without an instance.
     */
    @VersionCode(730)
    public class RequestJson{
        public static final String TIMESTAMP = "timestamp";
        public static final String USER_SSID = "session_id";
        public static final String SIGN = "sign";
        public static final String USER_NAME = "user_name";

        public RequestJson() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Key names for fields of a server response; none are read in this class.
     */
    @VersionCode(730)
    public class ResponseJson{
        public static final String BODY = "body";
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String NICK = "nick";
        public static final String AVATAR = "avatar";
        public static final String SEX = "SEX";
        public static final String PHONE = "phone";

        public ResponseJson() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * 更新用户资料中的ext_info
     */
    @VersionCode(730)
    public static void updateAccountExtInfo(String extInfo)
    {
        // The string goes to Account.updateProfile as-is, with no parsing or validation here.
        Account.getInstance().updateProfile(extInfo);
    }

    /**
     * 添加全局的账户变化监听
     */
    @VersionCode(730)
    public static void addGlobalAccountChangeCallback(IAccountChangeCallback l)
    {
        // Registers on the Account singleton, so the listener outlives any plugin page; pair each
        // add with removeGlobalAccountChangeCallback.
        Account.getInstance().addAccountChangeListener(l);
    }

    /**
     * 移除全局的账户变化监听
     */
    @VersionCode(730)
    public static void removeGlobalAccountChangeCallback(IAccountChangeCallback l)
    {
        Account.getInstance().removeAccountChangeListener(l);
    }

    /**
     * 请求消息个数
     */
    @VersionCode(730)
    public static void requestNewMsgNum()
    {
        PushManager2.getInstance().requestMsgNum();
    }

    /**
     * 刷新任务状态
     */
    @VersionCode(730)
    public static void uploadTasks()
    {
        TaskMgr.getInstance().uploadTasks();
    }


    /**
     * 检查显示消息数
     */
    @VersionCode(730)
    public static boolean isShowMsgRedPoint()
    {
        return PushManager2.getInstance().isShowRedPoint();
    }

    /**
     * 获取社区新消息数
     */
    @VersionCode(7100000)
    public static int getCommunityNewMsgCount()
    {
        // Counts only the community category; messages in other categories are not included.
        return PushManager2.getInstance().getNewMsgCount("community");
    }

    /**
     * 设置我的页面红点信息最后更新时间
     */
    @VersionCode(730)
    public static void setRedPointLastUpdateTime(String time)
    {
        // Stored unparsed under the me_red_point preference key, so the caller decides the time
        // format.
        SPHelper.getInstance().setString("me_red_point",time);
    }
    /**
     * 保存消息数
     */
    @VersionCode(730)
    public static void saveMsgNum(int num)
    {
        PushManager2.getInstance().saveMsgNum(num);
    }

    /**
     * 设置头像框加载监听
     * @param l 监听
     * **/
    @VersionCode(730)
    public static void setAvatarRequestListener(IRequestListener l)
    {
        AvatarFrameManager.getInstance().setRequestListener(l);
    }

    /**
     * 构建签名参数
     * */
    @VersionCode(730)
    public static void buildSignMap(Map params)
    {
        // Writes into the caller's map, which must be mutable; existing values under these keys
        // are overwritten, and the three identity and time entries must be in place before the
        // string is built so the signature covers them.
        params.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
        params.put(RequestJson.USER_SSID,Account.getInstance().getSessionId());
        // Milliseconds since the epoch as decimal text, so each call signs a different payload.
        params.put(RequestJson.TIMESTAMP,String.valueOf(System.currentTimeMillis()));
        // Built from every entry, including those the caller added beforehand; the sign entry is
        // not present yet, so it is not part of its own input.
        String toSign = Util.getSortedParamStr(params);
        String sign = Account.getInstance().encryptWithKey(toSign);
        // Added last; putting it in earlier would fold a sign value into the signed string.
        params.put(RequestJson.SIGN,sign);
    }

    /**
     * 获取频道入口bundle数据信息
     * **/
    @VersionCode(730)
    public static Bundle getMineActivityData(){
        return MineActivityHelper.getActivityBundle();
    }

    /**
     * 外部初始化我的活动入口数据
     * **/
    @VersionCode(730)
    public static void fetchMineActivity(PluginRely.IPluginHttpListener l, Object ... params) {
        // Varargs pass unchanged to MineActivityHelper, and results come back through the listener
        // rather than a return value.
        MineActivityHelper.requestActivity(l,params);
    }

    /**
     * 清除我的页面活动入口的新状态
     * **/
    @VersionCode(730)
    public static void clearMineActNew(){
        MineActivityHelper.clearDescAndNotify();
    }

    /**
     * 获取用户头像
     * **/
    @VersionCode(730)
    public static String getUserAvatar(){
        return Account.getInstance().getAvatar();
    }

    /**
     * 获取头像框url，无效时返回null
     * **/
    @VersionCode(730)
    public static String getAvatarFrameUrl(){
        AvatarFrameInfo avatarFrameInfo = AvatarFrameManager.getInstance().getFrameInfo();
        // Null-checked first because the manager may hold no frame info; info failing isValid also
        // yields null instead of an unusable URL.
        if(avatarFrameInfo != null && avatarFrameInfo.isValid()){
            return avatarFrameInfo.avatarIcon;
        }
        return null;
    }

    /**
     * 退出登录
     */
    @VersionCode(730)
    public static void logout()
    {
        Account.getInstance().logout();
    }

    /**
     * 启动我的书单界面
     * @param activity 当前Activity
     */
    @VersionCode(730)
    public static void startMyBookList(Activity activity)
    {
        activity.startActivity(new Intent(activity, ActivityMyBookList.class));
        // Called right after startActivity so the slide-left animation replaces the default
        // transition of this launch; it is applied through APP.getCurrActivity(), not the activity
        // argument.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 返回true : 该页面的引导页需要显示
     * 老用户需要显示引导页
     */
    @VersionCode(730)
    public static boolean needShowGuideForOldUser(String strId)
    {
        // Differs from needShowGuideForNewUser only in the constant passed to GuideUtil.
        return GuideUtil.needShowGuide(strId, 1002);
    }

    /**
     * 返回true : 该页面的引导页需要显示
     * 新用户需要显示引导页
     */
    @VersionCode(730)
    public static boolean needShowGuideForNewUser(String strId)
    {
        return GuideUtil.needShowGuide(strId, 1001);
    }

    /**
     * 取兑换记录的url
     */
    @VersionCode(730)
    public static String getConversionUrl(String defaultUrl)
    {
        // Parameters are appended without a signature first, and the resulting URL is then passed
        // through URL.toConversion.
        return URL.toConversion(URL.appendURLParamNoSign(defaultUrl));
    }

}
