/*
 * Holds the string keys under which a download's parameter map carries the resource id, name, type
 * and version, the book version, the DRM-auth request flag, the no-toast flag and the book source.
 */
package com.torbedor.iReader.core.ebk3;

public class BookParamKeys {
    public static final String KEY_RESOURCE_ID       = "resourceId";
    public static final String KEY_RESOURCE_NAME     = "resourceName";
    public static final String KEY_RESOURCE_TYPE     = "resourceType";
    public static final String KEY_RESOURCE_VERSION  = "resourceVersion";
    public static final String KEY_BOOK_VERSION      = "bookVersion";
    public static final String KEY_GET_DRM_AUTH      = "getDRMAuth";
    public static final String KEY_NOT_SHOW_TOAST    = "notShowToast";
    public static final String KEY_BOOK_SRC          = "bookSrc";
}
