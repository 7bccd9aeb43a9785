/*
 * Runs one update check for its DictUpdater. It skips the check if the last recorded one was under
 * CHECK_INTERVAL_MS ago, then fetches the remote version, downloads the index when that version is
 * newer, and records the check time. The time is recorded only when a check finishes, so a failed
 * fetch or download is retried on the next run.
 */
package dict.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class UpdateCheckTask
	implements Runnable
{
	private DictUpdater owner;

	UpdateCheckTask(DictUpdater parent)
	{
		this.owner = parent;
	}

	@Override
	public final void run()
	{
		Long time = Long.valueOf(System.currentTimeMillis());
		Long lastCheckTime = this.owner.readPreference("check_time", Long.valueOf(0L));

		// A stored 0 means no check was ever recorded; a check made 100000000 ms ago is under
		// 259200000 and returns early.
		if ((lastCheckTime.longValue() != 0L) && (time.longValue() - lastCheckTime.longValue() < DictUpdater.CHECK_INTERVAL_MS.longValue()))
		{
			return;
		}

		this.owner.parser = new UpdateXmlParser();

		int remoteVersion = this.owner.parser.fetchRemoteVersion("http://download.dictdata.example/dict_file/android/sdk/xml/dmdata-dictdata.xml");

		if (remoteVersion == -1)
		{
			return;
		}

		if (remoteVersion > this.owner.localVersion)
		{
			if(!this.owner.downloadXml())
			{
				return;
			}

			try
			{
				SharedPreferences preferences = this.owner.context.getSharedPreferences("iciba", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("check_time", time.longValue());
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Sent only after a successful download; the action string equals
			// UpdateConfig.UPDATE_ACTION.
			this.owner.context.sendBroadcast(new Intent("ICIBA.XML.FILE.UPDATE"));
		}
		else
		{
			try
			{
				SharedPreferences preferences = this.owner.context.getSharedPreferences("iciba", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("check_time", time.longValue());
				editor.commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
