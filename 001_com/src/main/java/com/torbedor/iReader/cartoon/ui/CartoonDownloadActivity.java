/*
 * Base activity for cartoon screens that react to download results, routing handler messages by
 * code. For some result codes it first updates the shared CartoonDownloadManager (marks the paint
 * finished, or retries it) and then calls the subclass's handleDownloadResult; other result codes
 * go straight to the subclass. One code deletes a paint by an id and a type carried in the
 * message, and another opens the order page. Codes it does not handle are passed to the base
 * class, and a cancelled result for request code 4096 drops the FeeManager's current entry.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Intent;
import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.core.fee.ChargeOrder;
import com.torbedor.iReader.core.fee.FeeManager;

abstract class CartoonDownloadActivity extends ActivityBase {
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 910003: {
                CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
                // The manager is updated before the subclass runs, so handleDownloadResult sees
                // state that already includes this result.
                CartoonDownloadManager.getInstance().markPaintFinished(downloadResult);
                handleDownloadResult(downloadResult);
            }
            break;
            case 910004: {
                CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
                // The retry is requested before the subclass updates its views.
                CartoonDownloadManager.getInstance().retryPaint(downloadResult);
                handleDownloadResult(downloadResult);
            }
            break;
            case 910005:
            case 910006:
            case 910007: {
                CartoonDownloadResult downloadResult = (CartoonDownloadResult) msg.obj;
                handleDownloadResult(downloadResult);
            }
            break;
            case 204: {
                // For this code arg1 carries the download type and obj the id string.
                int downloadType = msg.arg1;
                String downloadId = (String) msg.obj;
                CartoonDownloadManager.getInstance().deletePaint(downloadId, downloadType);
            }
            break;
            case 600: // a chapter's order answer: its order page
                ChargeOrder.openOrderPage(this);
            break;
            default:
                result = false;
                break;
        }

        // A handled code returns true without calling super; any other code gets the base class's
        // answer.
        return result || super.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base handling runs first, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
        // the order page closed unpaid: the order is dropped and the chapter's head step ends as failed
        if (requestCode == 4096 && resultCode == RESULT_CANCELED) {
            FeeManager.getInstance().dropCurrent();
        }
    }

    /**
     * 处理下载结果，由不同页面各自实现。
     */
    protected abstract void handleDownloadResult(CartoonDownloadResult downloadResult);
}
