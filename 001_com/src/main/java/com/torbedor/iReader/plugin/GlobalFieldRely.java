/*
 * Holds process-wide static flags that other code sets while a bookshelf overlay is on screen, and
 * merges them with presenter busy state and the phone-time tip into one check.
 */
package com.torbedor.iReader.plugin;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.globalDialog.PhoneTimeTipHelper;
import com.torbedor.iReader.reject.VersionCode;

import app.presenter.PresenterManager;

@VersionCode(750)
public class GlobalFieldRely
{
    @VersionCode(750)
    public static boolean isShowingGlobalDialog = false;

    @VersionCode(760)
    public static boolean isShowShelfSync = false; // 书架顶部syncToolBar是否展示了

    @VersionCode(710000)
    public static boolean isShowingFolderGuide = false; // 是否正在展示文件夹引导

    @VersionCode(7100300)
    public static boolean isShowingFreeModeAnimation = false; // 是否正在展示 免流播放动效

    public GlobalFieldRely()
    {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @VersionCode(760)
    public static boolean isShowingDialogOnBookshelf()
    {
        // Short-circuit OR: returns true as soon as one source reports showing or busy, so
        // PresenterManager is only queried when isShowingGlobalDialog is false; nothing here
        // resets the flags.
        return isShowingGlobalDialog || PresenterManager.getInstance().isBusy() || PhoneTimeTipHelper.isShowing || isShowShelfSync || isShowingFolderGuide || isShowingFreeModeAnimation;
    }
}
