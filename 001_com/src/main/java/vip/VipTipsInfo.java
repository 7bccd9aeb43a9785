/*
 * Binds the JSON 'vipTips' object, with its 'type' and 'desc' keys, to fastjson fields.
 */
package vip;

import com.alibaba.fastjson.annotation.JSONField;

public class VipTipsInfo {
    @JSONField(name = "vipTips")
    public VipTips vipTips;

    public static class VipTips {
        @JSONField(name = "type")
        public String type;
        @JSONField(name = "desc")
        public String description;
    }
}
