/*
 * Starts an update check on a new thread as soon as it is built, and gives that task its context,
 * the caller's local index version, preference reading and the index download. downloadXml streams
 * the remote index into a temporary file beside the target. It replaces the target only once
 * exactly the advertised number of bytes has arrived.
 */
package dict.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DictUpdater
{
	/**
	 * 259200000 ms is 72 hours, the minimum gap between recorded checks.
	 */
	static final Long CHECK_INTERVAL_MS = Long.valueOf(259200000L);

	UpdateXmlParser parser;
	Context context;
	int localVersion;
	private String saveDir;
	private Runnable updateTask = new UpdateCheckTask(this);

	public DictUpdater(Context context, int version, String saveDir)
	{
		this.context = context;
		this.localVersion = version;
		this.saveDir = saveDir;

		// The thread starts inside the constructor, so saveDir and the other fields must already
		// be assigned, as they are above.
		new Thread(this.updateTask).start();
	}

	/**
	 * Falls back to defValue when the preferences cannot be read.
	 */
	final Long readPreference(String key, Long defValue)
	{
		try
		{
			SharedPreferences preferences = this.context.getSharedPreferences("iciba", Context.MODE_PRIVATE);

			return Long.valueOf(preferences.getLong(key, defValue.longValue()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return defValue;
	}
	final boolean downloadXml()
	{
		try
		{
			URL url = new URL("http://download.dictdata.example/dict_file/android/sdk/xml/dmdata-dictdata.xml");

			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");

			int totalLen = conn.getContentLength();

			// Without a Content-Length the completeness check below cannot be made, so the
			// download is refused.
			if (totalLen == -1)
			{
				return false;
			}

			File file = new File(this.saveDir + File.separator + "dmdata-iciba.xml" + ".tm");

			if (file.exists())
			{
				file.delete();
			}
			else
			{
				new File(file.getParent()).mkdirs();
			}
			file.createNewFile();

			RandomAccessFile randomFile = new RandomAccessFile(file, "rwd");
			randomFile.setLength(totalLen);
			randomFile.close();

			FileOutputStream out = new FileOutputStream(file);

			InputStream is = conn.getInputStream();

			byte[] buffer = new byte[4096];
			int len = 0;
			int totalReadLen = 0;

			while ((totalReadLen < totalLen) && (len != -1))
			{
				len = is.read(buffer);
				if (len >= 0)
				{
					out.write(buffer, 0, len);
					totalReadLen += len;
				}
			}

			out.close();

			// A short read, such as a stream that ends early, leaves the old index untouched and
			// deletes the partial file.
			if (totalReadLen == totalLen)
			{
				File orig = new File(this.saveDir + File.separator + "dmdata-iciba.xml");

				if (orig.exists())
				{
					orig.delete();
				}

				file.renameTo(orig);

				return true;
			}

			file.delete();
		}
		catch (Exception ex)
		{
			Log.e("UpgradeXmlFile", "DownLoad xml file failed", ex);
		}

		return false;
	}
}
