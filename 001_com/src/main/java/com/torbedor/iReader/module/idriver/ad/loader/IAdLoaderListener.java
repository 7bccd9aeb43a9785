/*
 * Defines a failure-only listener that receives an error code and message; success does not come
 * through it.
 */
package com.torbedor.iReader.module.idriver.ad.loader;

/**
 * Result of loading one ad.
 */
public interface IAdLoaderListener {
    void onAdFailed(int code, String msg);
}
