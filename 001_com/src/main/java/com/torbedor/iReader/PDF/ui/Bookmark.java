/*
 * Holds one bookmark as plain data: the file it belongs to, the page index within that file and
 * the time it was added, each with its own getter and setter.
 */
package com.torbedor.iReader.PDF.ui;

public class Bookmark
{
	private long addedTime;
	private String fileIdentity;
	private int pageIndex;

	public String getFileIdentity()
	{
		return this.fileIdentity;
	}

	public void setFileIdentity(String fileIdentity)
	{
		this.fileIdentity = fileIdentity;
	}

	public int getPageIndex()
	{
		return this.pageIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		this.pageIndex = pageIndex;
	}

	public long getAddedTime()
	{
		return this.addedTime;
	}

	public void setAddedTime(long addedTime)
	{
		this.addedTime = addedTime;
	}
}
