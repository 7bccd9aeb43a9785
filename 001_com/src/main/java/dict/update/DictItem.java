/*
 * Mutable record of one downloadable entry from the index XML, filled field by field by
 * UpdateXmlParser; only id, title, count, priority and flags have defaults (0, or a placeholder
 * title).
 */
package dict.update;

public class DictItem
{
	private String fileName;
	private String url;
	private String md5;
	private String versionName;
	private int versionCode;
	/**
	 * Kept as the raw text from the XML and never parsed as a number.
	 */
	private String size;

	private int id = 0;
	private String title = "无名氏";
	private long count = 0L;
	private int priority = 0;
	private int flags = 0;

	public int getId()
	{
		return this.id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * Unboxes its argument, so a null Long throws NullPointerException.
	 */
	public void setCount(Long count)
	{
		this.count = count.longValue();
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getTitle()
	{
		return this.title;
	}

	public void setVersionCode(int versionCode)
	{
		this.versionCode = versionCode;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	/**
	 * Keeps only the text after the last '/': "dict/en/a.dat" gives "a.dat". String.split drops
	 * trailing empty pieces, so "a/b/" gives "b", while "/" yields an empty array and leaves the
	 * previous name in place.
	 */
	public void setFileName(String fileName)
	{
		String[] segments = fileName.split("/");

		if ((segments != null) && (segments.length > 0))
		{
			this.fileName = segments[(segments.length - 1)];
		}
	}

	public String getFileName()
	{
		return this.fileName;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public long getCount()
	{
		return this.count;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public String getMd5()
	{
		return this.md5;
	}

	public String getVersionName()
	{
		return this.versionName;
	}

	public int getVersionCode()
	{
		return this.versionCode;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}

	public String getSize()
	{
		return this.size;
	}

	public int getPriority()
	{
		return this.priority;
	}

	public int getFlags()
	{
		return this.flags;
	}
}
