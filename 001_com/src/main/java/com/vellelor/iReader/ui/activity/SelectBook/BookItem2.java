/*
 * A plain field holder for one item of the selection page, with no behavior; callers fill its
 * fields directly.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

/**
 * 选书页服务端返回的一项: 书 (TYPE_BOOK), 听书或专辑; 资源字段来自 bk_catalog
 */
class BookItem2 {
    int type;
    int bookId;
    int bookType;
    String name;
    String downloadUrl;
    boolean epubSerial;
    int resourceType;
    String resourceName;
    int resourceId;
    int resourceVersion;
}
