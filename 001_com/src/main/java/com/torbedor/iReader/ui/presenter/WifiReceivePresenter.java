/*
 * Tracks files that Wi-Fi clients are uploading and imports each received file into the bookshelf.
 * A receiver, registered through ActionManager by register and removed by unregister, handles
 * three actions: a device's file list is stored per device, a received file is imported, announced
 * with message 213 and removed from its device's list, and a client exit drops that device.
 * hasNoFiles reports whether any device still has files pending.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import app.browser.BookshelfImporter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.WifiSendActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class WifiReceivePresenter extends BasePresenter<WifiSendActivity> {
    // 客户端上传的文件
    private HashMap<String, ArrayList<String>> deviceFiles = new HashMap<>();

    private ActionObservable.ActionReceiver receiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts after the view is gone are ignored, so deviceFiles stops changing as
            // well.
            if (getView() == null) {
                return;
            }

            String action = intent.getAction();
            switch (action) {
                case "ACTION_WIFI_RECEIVE_FILE":
                    // 收到文件通知
                    BookshelfImporter importer = new BookshelfImporter();
                    String filePath = intent.getStringExtra("file");
                    FileItem item = new FileItem(new File(filePath));
                    item.mSelected = true;
                    // 导入文件
                    importer.importBook(item, true, false);

                    Message msg = new Message();
                    msg.what = 213;
                    msg.obj = item == null ? "" : item.mFileName;
                    APP.sendMessage(msg);

                    String device = intent.getStringExtra("device");
                    // The pending entry is removed by the clientFileName extra, while the view is
                    // given the separate fileName extra.
                    removeDeviceFile(device, intent.getStringExtra("clientFileName"));
                    getView().showReceivedFile(intent.getStringExtra("fileName"));
                    break;
                case "ACTION_WIFI_RECEIVE_FILELIST":
                    // Replaces any earlier list for that device; a null or empty list removes the
                    // device instead.
                    device = intent.getStringExtra("device");
                    ArrayList<String> list = intent.getStringArrayListExtra("list");
                    putDeviceFiles(device, list);
                    break;
                case "ACTION_WIFI_CLIENT_EXIT":
                    device = intent.getStringExtra("device");
                    // Drops everything still pending for the exiting client, which can make
                    // hasNoFiles true.
                    deviceFiles.remove(device);
                    break;
            }
        }
    };

    public WifiReceivePresenter(WifiSendActivity activity) {
        super(activity);
    }

    /**
     * Pair with unregister so the receiver does not stay registered after the activity.
     */
    public void register(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_WIFI_RECEIVE_FILE");
        filter.addAction("ACTION_WIFI_RECEIVE_FILELIST");
        filter.addAction("ACTION_WIFI_CLIENT_EXIT");
        ActionManager.registerBroadcastReceiver(receiver, filter);
    }

    public void unregister() {
        ActionManager.unregisterBroadcastReceiver(receiver);
    }

    public boolean hasNoFiles() {
        // Sums list sizes over all devices: lists of 2 and 0 files give 2, so the result is false.
        int count = 0;
        Iterator<ArrayList<String>> iterator = deviceFiles.values().iterator();
        while (iterator.hasNext()) {
            count += iterator.next().size();
        }
        return count == 0;
    }

    private void putDeviceFiles(String device, ArrayList<String> list) {
        if (list != null && !list.isEmpty()) {
            deviceFiles.put(device, list);
        } else {
            deviceFiles.remove(device);
        }
    }

    private void removeDeviceFile(String device, String fileName) {
        ArrayList<String> list = deviceFiles.get(device);
        if (list != null) {
            // Removes only the first matching name; an unknown device or name leaves the map
            // unchanged.
            list.remove(fileName);
            if (list.size() == 0) {
                deviceFiles.remove(device);
            }
        }
    }
}
