/*
 * Plain config fields, plus a mapping from the type string to a ShareEnum.
 */
package com.torbedor.iReader.Platform.Share;

/** One share platform of the share panel, as the share config lists it. */
public class ShareItem {
    /** Config type, lowercased: sina, qq, qq_zone, weixin, weixin_friend, other. */
    public String type;
    /**
     * An int order value taken from the config.
     */
    public int sort;
    public String iconUrl;
    public String name;

    public ShareEnum getShareEnum() {
        // Matching is exact and case-sensitive: "weixin" gives WEIXIN, while "WeiXin", null or an
        // unknown type gives NONE.
        if ("sina".equals(type)) {
            return ShareEnum.WEIBO;
        } else if ("qq".equals(type)) {
            return ShareEnum.QQ;
        } else if ("qq_zone".equals(type)) {
            return ShareEnum.QQ_ZONE;
        } else if ("weixin".equals(type)) {
            return ShareEnum.WEIXIN;
        } else if ("weixin_friend".equals(type)) {
            return ShareEnum.WEIXIN_FRIEND;
        } else if ("other".equals(type)) {
            return ShareEnum.OTHER;
        }
        return ShareEnum.NONE;
    }
}
