/*
 * Holds one storage location's path, display label and availability flag, plus a shared storage
 * card label read from resources.
 */
package com.torbedor.iReader.local.filelocal;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;

public class StorageInfo {

    public String storagePath = "";
    public String storageLabel = "";
    public boolean available = false;
    public static final String storageCardName = APP.getString(R.string.storage_card);

}
