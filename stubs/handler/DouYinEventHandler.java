// Stand-in for the Douyin open SDK (not served by any registry): receives what the Douyin app
// sends back to the app's entry activity.
package handler;

import android.content.Intent;

import model.DouYinRequest;
import model.DouYinResponse;

public interface DouYinEventHandler {
    void onReq(DouYinRequest request);

    void onResp(DouYinResponse response);

    void onErrorIntent(Intent intent);
}
