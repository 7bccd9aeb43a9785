/*
 * Hands all server work to a PrivacySetting built with this presenter: the state is loaded once
 * when the presenter is created, and each switch change is passed on as it happens.
 */
package notification;

import android.os.Bundle;

import com.torbedor.iReader.setting.ui.FragmentMessageNotification;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import privacy.PrivacySetting;

/** Presenter of the message notification settings: the author-push switch is kept on the server. */
public class MessageNotificationPresenter extends FragmentPresenter<FragmentMessageNotification> {
    /**
     * Built at construction, so it exists before onCreate runs.
     */
    private final PrivacySetting privacySetting = new PrivacySetting(this);

    public MessageNotificationPresenter(FragmentMessageNotification view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privacySetting.loadPrivacy();
    }

    /** Sends the new state ("open" or "closed") of the switch of this kind to the server. */
    public void updateSwitchStatus(int kind, String status) {
        privacySetting.setPrivacy(kind, status);
    }
}
