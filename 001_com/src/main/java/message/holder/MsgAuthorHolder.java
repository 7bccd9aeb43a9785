/*
 * Binds one author message to a MsgAuthorMsgView and forwards taps on the row to the
 * MessagePresenter. bind sets the avatar, the prefix-name-suffix text with the name in a darker
 * color, the icon, the time and the unread point. It also stores the position that the click and
 * long-click handlers later pass to the presenter.
 */
package message.holder;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgAuthorMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessagePresenter;

public class MsgAuthorHolder extends MsgItemHolder<MsgAuthorMsgView, MessagePresenter, MsgItemData>
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Adapter position from the latest bind. Both listeners report this value, because the same
     * holder is reused for different rows.
     */
    private int position;

    public MsgAuthorHolder(Context context, BasePresenter p) {
        super(new MsgAuthorMsgView(context), (MessagePresenter) p);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void bind(MsgItemData data, int position) {
        super.bind(data, position);
        this.position = position;
        // Without ext data, the else branch clears the avatar, its tag and the text. A recycled
        // view would otherwise keep showing the previous message's author.
        if (data.getExt() != null) {
            view.setAvatar(data.getExt().avatar);

            CharSequence name = data.getExt().authorName;
            // The three parts are joined into one string, and the span indexes mark where the name
            // sits in it. For prefix "Hi " and name "Ann", length0 is 3 and length1 is 6, so only
            // characters 3 to 5 get the color.
            String content = data.getExt().prefix + data.getExt().authorName + data.getExt().suffix;
            int length0 = data.getExt().prefix.length();
            int length1 = length0 + data.getExt().authorName.length();

            SpannableString spanText = new SpannableString(content);
            // When the name is empty, no span is set and the whole text keeps the view's default
            // color.
            if (!TextUtils.isEmpty(name)) {
                spanText.setSpan(new ForegroundColorSpan(0xFF222222), length0,
                        length1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            view.contentView.setText(spanText);
        } else {
            view.avatarView.setImageBitmap(null);
            view.avatarView.setTag(null);
            view.contentView.setText("");
        }
        view.loadExtImage(data.getIcon());
        view.timeView.setText(data.getPublishTime());

        // An isRead value of 0 means unread, and that is the only case that shows the point on the
        // avatar. Any other value hides it, so a recycled row does not keep a stale point.
        if (data.getIsRead() == 0) {
            view.avatarView.setShowPoint(true);
        } else {
            view.avatarView.setShowPoint(false);

        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (presenter != null) {
            presenter.onItemClick(view, position);
        }
    }

    /**
     * The view's own recorded touch coordinates go to the presenter so it can place its menu at
     * the press point. Returning true consumes the long press, so no click follows it. Without a
     * presenter it returns false.
     */
    @Override
    public boolean onLongClick(View view) {
        if (presenter != null) {
            presenter.onItemTouch(view, position, this.view.getTouchX(), this.view.getTouchRawY());
            return true;
        }
        return false;
    }

}
