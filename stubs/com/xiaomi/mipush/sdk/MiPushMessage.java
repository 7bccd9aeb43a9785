// Stand-in for the Xiaomi push SDK (not served by any registry): a push message and its content.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private String content;

    /**
     * Always null here, since nothing sets content; the Xiaomi SDK fills it with the payload.
     */
    public String getContent() {
        return content;
    }
}
