/*
 * A lazy singleton with no state of its own: both methods pass straight through to BackupStore
 * under the same task key.
 */
package com.torbedor.iReader.Platform.msg.channel;

/**
 * The channel tasks' values kept in BackupStore, by task key: read one, or report one anew, which
 * drops its stored copy so that the channel's next check asks the server for it as a task it
 * does not hold (version 0).
 */
public class ChannelTaskManager
{
    /**
     * Created on the first getInstance call.
     */
    private static ChannelTaskManager instance;

    private ChannelTaskManager()
    {
    }

    /**
     * synchronized so two threads on the first call share one instance.
     */
    public static synchronized ChannelTaskManager getInstance()
    {
        if (instance == null)
        {
            instance = new ChannelTaskManager();
        }
        return instance;
    }

    public void reportTask(String taskKey)
    {
        // Deletes the stored copy, so a later getChannelValue gives "" until new data is saved.
        BackupStore.getInstance().deleteFile(taskKey);
    }

    /** The data of the task stored under this key, "" when there is none. */
    public String getChannelValue(String taskKey)
    {
        return BackupStore.getInstance().getData(taskKey);
    }
}
