/*
 * Declares the calls the app makes into the drift-bottle feature, each tagged with VersionCode
 * 72500. Injection returns this interface as a proxy, so each call reaches the loaded
 * DriftBottleConnImpl.
 */
package com.torbedor.iReader.plugin.modules.driftbottle;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.torbedor.iReader.reject.VersionCode;

public interface DriftBottleConn {

    @VersionCode(72500)
    void loadPage(@NonNull Fragment parentFragment, @NonNull String fromWhere, int width, int height,
                  boolean isFullScreen, @Nullable Bundle bundle);

    @VersionCode(72500)
    boolean isEnabled();

    @VersionCode(72500)
    int getMsgCount();

    @VersionCode(72500)
    boolean isShowNewBadge();
}
