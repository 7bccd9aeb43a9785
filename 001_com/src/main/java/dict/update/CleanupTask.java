/*
 * Runnable whose constructor keeps no arguments and whose run() does nothing.
 */
package dict.update;

import android.content.Context;

import java.io.File;

final class CleanupTask
	implements Runnable
{
	CleanupTask(File file, Context context, long time)
	{
	}

	@Override
	public final void run()
	{
	}
}
