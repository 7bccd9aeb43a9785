/*
 * Opens the download, plugin, skin and font screens, passing any download entries as a String
 * array under "downloads". The PDF, Office, TTS and dictionary helpers each build a one-element
 * array from FileDownloadConfig's full path for a fixed plugin name. The PDF helper builds it only
 * when that plugin is not installed or SlideManager reports an update. Every method starts its
 * screen and then applies the left push animation to APP's current activity rather than to the
 * activity parameter.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.UI.ActivityAllFont;
import com.torbedor.iReader.fileDownload.UI.ActivityDownload;
import com.torbedor.iReader.fileDownload.UI.ActivityPluginMain;
import com.torbedor.iReader.fileDownload.UI.ActivitySkin;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

public class Plugin {
    public Plugin() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public final static void startDownload(Activity activity, String[] ids) {
        Intent intent = new Intent(activity, ActivityDownload.class);
        // A null ids leaves the "downloads" extra unset, so the download screen opens without that
        // list.
        if (ids != null) intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPlugin(Activity activity, String[] ids) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityPluginMain.class);
        // Same pattern as startDownload but targets the plugin screen and returns early when
        // activity is null.
        if (ids != null) intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginPDF(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityPluginMain.class);
        // The array is filled only when "pluginwebdiff_pdf" is missing or an update is reported;
        // otherwise the plugin screen opens with no "downloads" extra.
        if (!PluginManager.isInstall("pluginwebdiff_pdf")
                || SlideManager.getInstance().isPdfUpdate()) {
            String[] ids = new String[1];
            ids[0] = FileDownloadConfig.getDownloadFullPath("pluginwebdiff_pdf");
            intent.putExtra("downloads", ids);
        }
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginOffice(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityPluginMain.class);
        // The Office path is sent every time, whether or not that plugin is already installed,
        // unlike startPluginPDF.
        String[] ids = new String[1];
        ids[0] = FileDownloadConfig.getDownloadFullPath("plugin_office");
        intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginTTS(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityPluginMain.class);
        String[] ids = new String[1];
        // Same one-entry array as startPluginOffice, built for the "plugin_tts" name.
        ids[0] = FileDownloadConfig.getDownloadFullPath("plugin_tts");
        intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startPluginDICT(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityPluginMain.class);
        String[] ids = new String[1];
        // Same one-entry array, built for the "plugin_dict2" name.
        ids[0] = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startSkin(Activity activity, String[] ids, int skinPos) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivitySkin.class);
        // skinPos is sent under "skin_pos" whether or not ids is null.
        intent.putExtra("skin_pos", skinPos);
        if (ids != null) intent.putExtra("downloads", ids);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }

    public final static void startFont(Activity activity, String[] ids, int requestCode) {
        if (activity == null) {
            return;
        }
        // When the caller is the TXT reader, its e() method is called before the font screen
        // starts.
        if (activity instanceof Activity_BookBrowser_TXT)
            ((Activity_BookBrowser_TXT) activity).e();

        Intent intent = new Intent(activity, ActivityAllFont.class);
        if (ids != null) intent.putExtra("downloads", ids);
        // A nonzero requestCode starts the font screen for a result that returns under that code;
        // 0 starts it with no result.
        if (requestCode != 0) activity.startActivityForResult(intent, requestCode);
        else activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.push_left_out);
    }
}
