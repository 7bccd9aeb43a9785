// Stand-in for the Douyin open SDK: the sign-in answer, with the one-time authorization code and
// the scopes granted.
package auth;

import model.DouYinResponse;

public class DouYinAuthCommon {

    public static class DouYinAuthResponse extends DouYinResponse {
        public String authCode;
        public String scope;

        @Override
        public int getType() {
            return 2;
        }
    }
}
