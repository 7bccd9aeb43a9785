/*
 * Maps a JSON object whose 'pop' key holds name, desc, image, btnUrl and btnText onto Java fields,
 * using fastjson JSONField names.
 */
package vip;

import com.alibaba.fastjson.annotation.JSONField;

public class VipPopInfo {
    @JSONField(name = "pop")
    public PopContent pop;

    public static class PopContent {
        @JSONField(name = "name")
        public String title;
        @JSONField(name = "desc")
        public String description;
        @JSONField(name = "image")
        public String imageUrl;
        @JSONField(name = "btnUrl")
        public String buttonUrl;
        @JSONField(name = "btnText")
        public String buttonText;
    }
}
