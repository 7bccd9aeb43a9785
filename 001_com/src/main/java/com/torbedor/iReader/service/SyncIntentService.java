/*
 * Runs on the IntentService worker thread and does the same three steps for every intent, ignoring
 * its contents: settle any recorded pdf plugin download, let SlideManager check the pdf plugin,
 * then refresh book extra info once per stored date. The daily step keeps the last run date under
 * book_extra_time in SPHelper and writes it only after fetchBooksExtraInfo returns.
 * fetchBooksExtraInfo makes sure the extra table exists, picks shelf book ids that are not yet in
 * it, and hands them to APP.getBooksExtraInfo as one comma-joined string.
 */
package com.torbedor.iReader.service;

import android.app.IntentService;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstallManager;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ListUtils;
import com.torbedor.iReader.tools.StringUtil;

import java.util.List;

public class SyncIntentService extends IntentService
{
    private static final String EXTRA_TIME_KEY = "book_extra_time";

    public SyncIntentService()
    {
        super("ExtraSync");
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        handlePdfPluginDownload();
        SlideManager.getInstance().checkPdfPlugin();
        syncExtraInfoDaily();
    }

    private void syncExtraInfoDaily()
    {
        // Skipped when Device.getNetType() returns -1 or the account has no session; the stored
        // date is then left unchanged, so a later intent tries again.
        if (Device.getNetType() == -1 || !Account.getInstance().hasSession())
        {
            return;
        }
        String time = SPHelper.getInstance().getString(EXTRA_TIME_KEY, "");
        if (StringUtil.isEmpty(time))
        {
            fetchBooksExtraInfo();
            SPHelper.getInstance().setString(EXTRA_TIME_KEY, DATE.getDateYMD());
            return;
        }
        int result = DATE.compareYMD(DATE.getDateYMD(), time);
        // Only a comparison result of 0 skips the fetch, so a stored date that is either earlier
        // or later than today triggers a new run.
        if (result != 0)
        {
            fetchBooksExtraInfo();
            SPHelper.getInstance().setString(EXTRA_TIME_KEY, DATE.getDateYMD());
        }
    }

    private void fetchBooksExtraInfo()
    {// 后台执行
        List<Integer> extraids = null;
        // When the table has just been created, extraids stays null and that null is what
        // ListUtils.subtract receives.
        if (!DBAdapter.getInstance().tableIsExist("extra"))
        { // 查询表是否存在
            DBAdapter.getInstance().execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());// 创建表
        }
        else
        {
            extraids = DBAdapter.getInstance().getAllExtraBookid();
        }
        List<Integer> bookids = DBAdapter.getInstance().getAllBookid(); // 获取像本中所有的书籍，并排除extra表中的书籍
        bookids = ListUtils.subtract(bookids, extraids);
        if (bookids == null || bookids.size() <= 0)
        {
            return;
        }
        StringBuilder ids_sqq = new StringBuilder();
        // Non-positive ids are skipped; for bookids [12, 7, 30] the string built is 12,7,30.
        for (int i = 0; i < bookids.size(); i++)
        {
            int id = bookids.get(i);
            if (id <= 0)
            {
                continue;
            }
            if (i == bookids.size() - 1)
            {
                ids_sqq.append(id);
            }
            else
            {
                ids_sqq.append(id);
                ids_sqq.append(",");
            }
        }
        APP.getBooksExtraInfo(ids_sqq.toString());

    }

    private void handlePdfPluginDownload()
    {
        try
        {
            String fullPath = FileDownloadConfig.getDownloadFullPath("plugin_pdf");
            FileDownloadInfor downloadInfor = FileDownloadManager.getInstance().getProperty(fullPath);
            // Returns early when FileDownloadManager has no record for the plugin_pdf path; the
            // plugin object is still created for any other mType, though it is only used when
            // mType is 17.
            if (downloadInfor == null) return;
            AbsPlugin plugin = PluginFactory.createPlugin("plugin_pdf");
            if (downloadInfor.mType == 17)
            {
                // Status 4 uninstalls the plugin through PluginInstallManager, statuses 0 to 3
                // cancel the download by its file path, and any other status leaves it alone.
                switch (downloadInfor.mDownload_INFO.downloadStatus)
                {
                case 4:
                    PluginInstallManager.getInstance().uninstall(plugin, downloadInfor, false);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                    FileDownloadManager.getInstance().cancel(downloadInfor.getFilePath(), true);
                    break;
                default:
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable is logged and swallowed, so onHandleIntent still goes on to the slide
            // check and the daily sync.
            if (e != null)
            {
                LOG.e(e);
            }
        }
    }
}
