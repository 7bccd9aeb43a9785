/*
 * One call, release, frees whatever the request holds.
 */
package com.torbedor.iReader.plugin.easynet.interfaces;

/**
 * A request bound to a fragment, released when the fragment detaches.
 */
public interface IDetachListener {
    void release();
}
