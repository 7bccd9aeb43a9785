/*
 * Uploads the client data built by DeviceParams under the name "client" as a RealTimeUploader.
 * After a successful upload it stores the current client-data sign in SPHelperTemp under
 * "clientdatasign"; a failed upload stores nothing.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.tools.LOG;

public class ClientDataUploader extends RealTimeUploader {

    public ClientDataUploader() {
        super("client", DeviceParams.buildClientDataParams());
    }


    @Override
    protected void onUploadSuccess() {
        LOG.d("ClientData Upload success");
        String clientDataSign = DeviceParams.getClientDataSign(BEvent.getAppContext());
        SPHelperTemp.getInstance().setString("clientdatasign", clientDataSign);
    }


    @Override
    protected void onUploadError() {

    }
}
