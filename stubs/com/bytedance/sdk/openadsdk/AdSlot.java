/*
 * Stand-in for the Pangle (bytedance openadsdk) ad SDK, an outside SDK that no registry serves.
 * Ads are not available here: every ad request answers with an error.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private AdSlot() {
    }

    /**
     * These setters drop their arguments, which the SDK's builder keeps.
     */
    public static class Builder {
        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
