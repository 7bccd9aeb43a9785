/*
 * Single-method callback through which a list row hands its clicked status view to whoever owns
 * the list.
 */
package com.torbedor.iReader.cloud3.vo;

import android.view.View;

/**
 * Told when a cloud list row's status control is clicked.
 */
public interface ICloudBookStatus {
    void onEventChangeStatus(View view);
}
