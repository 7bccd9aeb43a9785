/*
 * ShareItem.getShareEnum maps config strings onto these values; NOTE has no config string there.
 */
package com.torbedor.iReader.Platform.Share;

/** Where a share goes. NONE: not chosen yet (the share panel is shown first). */
public enum ShareEnum {
    NONE, WEIBO, QQ, QQ_ZONE, WEIXIN, WEIXIN_FRIEND, OTHER, NOTE
}
