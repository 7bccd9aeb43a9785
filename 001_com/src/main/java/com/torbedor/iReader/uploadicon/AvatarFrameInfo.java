/*
 * Holds one avatar frame and tells whether it can still be used.
 */
package com.torbedor.iReader.uploadicon;

public class AvatarFrameInfo {
    // 头像挂件信息
    public String avatarId;
    public String avatarIcon;
    // 头像挂件有效期, 0表示已失效, 其他表示失效时间
    public long deadline;
    // 头像挂件是否免费, 0表示不是免费的, 1表示是免费的
    public boolean isFree;

    /**
     * Free frames are always valid; others are valid only while deadline, in epoch milliseconds,
     * is later than now, so deadline 0 never is.
     */
    public boolean isValid() {
        return isFree || deadline > System.currentTimeMillis();
    }

    public void clear() {
        avatarId = null;
        avatarIcon = "";
        deadline = 0;
        isFree = false;
    }
}
