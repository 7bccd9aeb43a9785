/*
 * Hands JNIHandler whatever Handler APP reports as current, fetched fresh on every request.
 */
package com.torbedor.ReadComponent.ReadModule.ui

import android.os.Handler
import com.torbedor.iReader.JNI.JNIHandler
import com.torbedor.iReader.app.APP

class CurrentAppHandler : JNIHandler() {

    override fun getHandler(): Handler {
        return APP.getCurrHandler()
    }

}
