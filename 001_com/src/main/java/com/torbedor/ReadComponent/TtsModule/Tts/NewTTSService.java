/*
 * Supplies the text-to-speech playback settings to an inherited audio notification service. The
 * settings are the activity class ClubPlayerActivity, three notification intent actions, a
 * notification id, and exit and play actions. Every override returns a constant, so the service
 * keeps no state of its own.
 */
package com.torbedor.ReadComponent.TtsModule.Tts;

import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;

public class NewTTSService extends AudioNotificationServiceBase {

    /**
     * These three notification actions use the lowercase ireader segment, while getExitAction and
     * getPlayAction use iReader. Intent actions match case-sensitively, so senders must copy each
     * string exactly.
     */
    public static final String UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";

    public static final String SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";

    public static final String CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";

    /**
     * Posting another notification with id 3 in the app would replace this one.
     */
    public static final int NOTIFICATION_ID = 3;

    public NewTTSService() {
    }

    @Override
    public Class getActivityClass() {
        return ClubPlayerActivity.class;
    }

    @Override
    public String getNotificationChannelName() {
        // No channel name or channel id is supplied: both getters return null.
        return null;
    }

    @Override
    public String getNotificationChannelId() {
        return null;
    }

    @Override
    public String getUpdateNotificationAction() {
        return UPDATE_NOTIFICATION;
    }

    @Override
    public String getShowNotificationAction() {
        return SHOW_NOTIFICATION;
    }

    @Override
    public String getClearNotificationAction() {
        return CLEAR_NOTIFICATION;
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public String getExitAction() {
        return "com.torbedor.iReader.tts.exit";
    }

    @Override
    public String getPlayAction() {
        return "com.torbedor.iReader.tts.play";
    }
}
