/*
 * Picks how a member's nickname and badge look from a status string: isVip treats null, empty and
 * "1" as non-member and any other value as member, and setNameColor and setVipIcon both branch on
 * that one test, either tinting the name or drawing a small orange dot with a thin white ring.
 */
package com.torbedor.iReader.tools;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 会员的昵称颜色与标识. 状态 "1" 为非会员, 其余非空值为会员
 */
public class VipUtil {

    private static final int VIP_NAME_COLOR = 0xFFE8554D;
    private static final int VIP_ICON_COLOR = 0xFFF5A623;

    /**
     * Example: "0" or "2" gives true; null, "" and "1" give false.
     */
    private static boolean isVip(String status) {
        return !TextUtils.isEmpty(status) && !"1".equals(status);
    }

    public static void setNameColor(TextView textView, String status, int defaultColor) {
        if (textView != null) textView.setTextColor(isVip(status) ? VIP_NAME_COLOR : defaultColor);
    }

    /** 会员标识: 一个小圆点 */
    public static void setVipIcon(ImageView imageView, String status) {
        if (imageView == null) return;
        if (!isVip(status)) {
            // Clearing the drawable removes a dot that this ImageView may still show from an
            // earlier member.
            imageView.setImageDrawable(null);
            return;
        }
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(VIP_ICON_COLOR);
        dot.setStroke(1, Color.WHITE);
        int size = Util.dipToPixel2(12);
        dot.setSize(size, size);
        imageView.setImageDrawable(dot);
    }
}
