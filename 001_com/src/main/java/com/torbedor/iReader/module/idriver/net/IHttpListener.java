/*
 * Uses one callback for all events, so data is an Object whose class depends on eventID and has to
 * be cast.
 */
package com.torbedor.iReader.module.idriver.net;

/**
 * Events of a module's HTTP request; event 4, 7 and 11 carry DATA_ON_RECV, DATA_ON_FILE and
 * DATA_ON_ERR_STATUS.
 */
public interface IHttpListener {
    void onHttpEvent(int eventID, Object data);
}
