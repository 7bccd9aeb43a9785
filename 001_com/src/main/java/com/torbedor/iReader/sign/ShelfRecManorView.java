/*
 * Shows a bookshelf card with a character avatar and an optional message bubble, filled from the
 * ShelfManorInfo inside a DigestData. bindData shows the message only when it is non-empty and
 * shouldShowTip allows its type. It picks one of four avatar images from the gender and from
 * whether the message shows, then reports an exposure event.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.Util;

import dd.ShelfManorInfo;

import yd.StringUtil;

public class ShelfRecManorView extends FrameLayout {
    public ImageView avatarView;
    public TextView  tipsView;

    public ShelfRecManorView(@NonNull Context context) {
        this(context, null);
    }

    public ShelfRecManorView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfRecManorView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.shelf_digest_rec_manor, this);
        avatarView = findViewById(R.id.iv_manor_avatar);
        tipsView = findViewById(R.id.tv_msg_tips);
    }

    /**
     * An empty type never shows a tip, and any non-empty type other than "common" always does. For
     * "common", the stored date sits under a key that includes the current user name, so each
     * account has its own daily limit. A refusal also hides tipsView here, before bindData hides
     * it again.
     */
    private boolean shouldShowTip(String msgKey) {
        if (StringUtil.isEmpty(msgKey)) {
            return false;
        }
        if ("common".equals(msgKey)) {
            // A common tip is shown at most once per day
            final String lastShowDate = SPHelperTemp.getInstance().getString("sp_manor_tip_last_show_date" + Account.getInstance().getUserName(), "");
            if (lastShowDate.equals(DATE.getDateYMD())) {
                tipsView.setVisibility(GONE);
                return false;
            }
        }
        return true;
    }

    public void bindData(DigestData data) {
        if (data == null) {
            return;
        }
        ShelfManorInfo manorInfo = data.mBookShelfManorInfo;
        if (manorInfo == null) {
            return;
        }
        boolean hasMsg = !StringUtil.isEmpty(manorInfo.msg);
        // Only gender 3 selects the girl images; any other value, including 0, gives the boy
        // images. Example: gender 1 with a message that is shown gives the waving boy image.
        boolean isBoy = manorInfo.gender != 3;
        // The message is shown only when it is non-empty and its type passes shouldShowTip;
        // otherwise the bubble is hidden and the still avatar is used.
        if (hasMsg && shouldShowTip(manorInfo.msgType)) {
            tipsView.setText(data.mBookShelfManorInfo.msg);
            tipsView.setVisibility(VISIBLE);
            if (isBoy) {
                avatarView.setImageResource(R.drawable.icon_shelf_rec_manor_boy_wave);
            } else {
                avatarView.setImageResource(R.drawable.icon_shelf_rec_manor_girl_wave);
            }
        } else {
            tipsView.setVisibility(GONE);
            if (isBoy) {
                avatarView.setImageResource(R.drawable.icon_shelf_rec_manor_boy);
            } else {
                avatarView.setImageResource(R.drawable.icon_shelf_rec_manor_girl);
            }
        }
        // The exposure event is sent on every bind, whether or not the tip shows. It uses fixed
        // page and station values and a page_source of bookshelf.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "simulgame";
        eventMapData.station_uid = "18-201-303-415-500-e";
        eventMapData.cli_res_type = "expose";
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("page_source", "bookshelf");
        eventMapData.ext = extMap;
        Util.showEvent(eventMapData, true);
    }
}
