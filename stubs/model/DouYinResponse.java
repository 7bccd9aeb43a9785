// Stand-in for the Douyin open SDK: the Douyin app's answer to a request (type 2: sign-in).
package model;

public abstract class DouYinResponse {
    public int errorCode;
    public String errorMessage;

    public abstract int getType();

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
