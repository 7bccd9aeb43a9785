/*
 * Builds a vertical column in code: a circular avatar, a nickname and a reading-time line. Clicks
 * on any of the three are forwarded to one optional listener. The nickname comes from a passed
 * server user or from the Account singleton, and the avatar always from Account. The login prompt
 * and the default picture fill in whenever there is nothing else to show.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.vellelor.xincao.likan.R;

import java.io.File;

import user.account.UserInfoResponse;

/**
 * The head of the "me" page: the account's round avatar, its nickname and today's reading time;
 * a click on each is handed to the OnMeHeadViewListener.
 */
public class MineHeadView extends LinearLayout {

    public interface OnMeHeadViewListener {
        void onAvatarClick();

        void onNickNameClick();

        void onReadTimeClick();
    }

    /**
     * Shown as the nickname whenever no account data is shown.
     */
    private static final String LOGIN_TIP = "点击登录";

    private final MultiShapeView mAvatarView;
    private final TextView mNickView;
    private final TextView mReadTimeView;
    /**
     * May stay null; each click handler checks it before forwarding.
     */
    private OnMeHeadViewListener mListener;

    public MineHeadView(Context context) {
        this(context, null);
    }

    public MineHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 64 dp converted to pixels, e.g. 128 pixels at a density of 2.
        int avatarSize = (int) (64 * getResources().getDisplayMetrics().density);
        mAvatarView = new MultiShapeView(context);
        mAvatarView.setShape(MultiShapeView.SHAPE_CIRCLE);
        mNickView = new TextView(context);
        mReadTimeView = new TextView(context);
        addView(mAvatarView, new LayoutParams(avatarSize, avatarSize));
        addView(mNickView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mReadTimeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mAvatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAvatarClick();
                }
            }
        });
        mNickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNickNameClick();
                }
            }
        });
        mReadTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onReadTimeClick();
                }
            }
        });
        // Colors are set first, then the logged-out state, so a new header shows the prompt and
        // zero minutes until data arrives.
        refreshTheme();
        clearUserInfo();
    }

    public void setOnMeHeadViewListener(OnMeHeadViewListener listener) {
        mListener = listener;
    }

    public void updateUserInfo(UserInfoResponse.User user) {
        String nick = user == null ? null : user.nick;
        // A null user or an empty nick falls back to the account's stored nickname. The avatar is
        // always taken from the account, never from the user object.
        mNickView.setText(TextUtils.isEmpty(nick) ? Account.getInstance().getNickname() : nick);
        updateAvatar();
    }

    /** The account's avatar, when it stands as a file on this device; else the default one. */
    public void updateAvatar() {
        String avatar = Account.getInstance().getAvatar();
        // The path must name an existing regular file; an empty path, a missing file or a
        // directory all give the default picture.
        if (!TextUtils.isEmpty(avatar) && new File(avatar).isFile()) {
            mAvatarView.setImageBitmap(BitmapFactory.decodeFile(avatar));
        } else {
            mAvatarView.setImageResource(R.drawable.profile_default_avatar);
        }
    }

    /** Minutes read today. */
    public void setReadTime(int minutes) {
        // The count is inserted unformatted, so 0 or a negative value is shown as it is.
        mReadTimeView.setText("今日阅读 " + minutes + " 分钟");
    }

    public void showLoggedOut() {
        mNickView.setText(LOGIN_TIP);
        mAvatarView.setImageResource(R.drawable.profile_default_avatar);
    }

    public void clearUserInfo() {
        // Adds the zero reading time on top of showLoggedOut, which changes only the name and the
        // picture.
        showLoggedOut();
        setReadTime(0);
    }

    /** Shows the account as it stands now. */
    public void refresh() {
        String nick = Account.getInstance().getNickname();
        // An empty account nickname leaves the current text in place, so refresh never brings the
        // login prompt back.
        if (!TextUtils.isEmpty(nick)) {
            mNickView.setText(nick);
        }
        updateAvatar();
    }

    public void refreshTheme() {
        int color = ThemeManager.getInstance().getColor(R.color.color_common_text_primary);
        mNickView.setTextColor(color);
        mReadTimeView.setTextColor(ThemeManager.getInstance().getColor(R.color.color_common_text_secondary));
    }

    /** The page is gone: the avatar's picture is let go. */
    public void release() {
        // This view stops holding the decoded avatar; a later updateAvatar loads it again from the
        // file.
        mAvatarView.setImageDrawable(null);
    }
}
