/*
 * Declares the two free-mode server calls, setting a status and loading the current state. Each
 * call reports a FreeInfo or a failure through its own callback type.
 */
package com.torbedor.iReader.free;

public interface FreeRequester {
    
    interface SetFreeCallback {
        void onSuccess(FreeInfo freeInfo);
        
        void onFail(String msg);
    }
    
    interface GetFreeCallback {
        void onLoadSuccess(FreeInfo freeInfo);
        
        void onLoadFail();
    }
    
    void requestSetFree(int status, SetFreeCallback callback);
    
    void requestGetFree(GetFreeCallback callback);
}
