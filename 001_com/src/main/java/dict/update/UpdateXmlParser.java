/*
 * SAX handler that reads the dictionary index XML, from a URL or a file, into a version number, an
 * optional passcode and a list of DictGroup objects holding DictItem entries. startElement picks a
 * state from the container tags item, gitem, version and passcode. endElement interprets each
 * closing tag by the latest state, using the text gathered since the previous closing tag. Both
 * parse methods clear and refill the same groups list, so each parse replaces the results of the
 * one before.
 */
package dict.update;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateXmlParser extends DefaultHandler
{
	/**
	 * Keeps its value between parses; a document with no version element leaves it unchanged,
	 * which is 0 on a new parser.
	 */
	private int remoteVersion;
	private List groups = new ArrayList();

	/**
	 * Cleared only at each end tag, so it also gathers whitespace and text that come before a
	 * child element; every read trims it.
	 */
	private StringBuilder  textBuffer = new StringBuilder();
	/**
	 * 0 item, 1 gitem, 2 version, 3 passcode; it is never reset at end tags.
	 */
	private int state = 0;
	private DictItem currentItem;
	private DictGroup currentGroup;
	private String passcode = null;

	public int getRemoteVersion()
	{
		return this.remoteVersion;
	}

	public int fetchRemoteVersion(String url)
	{
		this.groups.clear();
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(this);
			disableExternalEntities(xmlReader);

			URL xmlUrl = new URL(url);

			URLConnection connection = xmlUrl.openConnection();
			connection.setConnectTimeout(10000);

			connection.addRequestProperty("User-Agent", "J2me/MIDP2.0");

			connection.connect();

			InputStream is = connection.getInputStream();

			xmlReader.parse(new InputSource(is));
		}
		catch (Exception ex)
		{
			Log.e("KXMLHandler", "Check xml version err", ex);
			return -1;
		}

		return this.remoteVersion;
	}

	/**
	 * Returns this parser's own groups list, not a copy, so the next parse clears it; returns null
	 * on any failure.
	 */
	public List parseFile(File file)
	{
		this.groups.clear();
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			xmlReader.setContentHandler(this);
			disableExternalEntities(xmlReader);

			xmlReader.parse(new InputSource(new FileInputStream(file)));
		}
		catch (Exception e)
		{
			return null;
		}

		return this.groups;
	}

	// 禁止解析外部实体，解析器不支持该特性时忽略
	private static void disableExternalEntities(XMLReader xmlReader)
	{
		// Each feature is set in its own try, so a parser that rejects one still gets the other.
		try
		{
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		}
		catch (Exception ex)
		{
		}
		try
		{
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception ex)
		{
		}
	}

	public String getPasscode()
	{
		return this.passcode;
	}

	@Override
	public void characters(char[] buffer, int start, int length)
	{
		// SAX may deliver one text node in several chunks, so text is appended rather than
		// assigned.
		this.textBuffer.append(new String(buffer, start, length));
	}

	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
		switch (state)
		{
		case 0:
			if (this.currentItem == null)
			{
				break;
			}
			// Both the local and the qualified name must match, so a prefixed tag such as x:id is
			// not recognised.
			if (("id".equals(localName)) && ("id".equals(name)))
			{
				if ((this.textBuffer != null) && (this.textBuffer.toString().trim().matches("[0-9]+")))
				{
					// Digits beyond int range match the pattern but make Integer.valueOf throw;
					// the exception ends the parse, and the callers report it as -1 or null.
					this.currentItem.setId(Integer.valueOf(this.textBuffer.toString().trim()).intValue());
				}
				else
				{
					this.currentItem.setId(-1);
				}
			}
			else if (("title".equals(localName)) && ("title".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentItem.setTitle(this.textBuffer.toString().trim());
				}
			}
			else if (("url".equals(localName)) && ("url".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentItem.setUrl(this.textBuffer.toString().trim());
					// The same URL text also yields the file name: a URL ending in /en.dat gives
					// en.dat.
					this.currentItem.setFileName(this.textBuffer.toString().trim());
				}
			}
			else if (("count".equals(localName)) && ("count".equals(name)))
			{
				if ((this.textBuffer != null) && (this.textBuffer.toString().trim().matches("[0-9]+")))
				{
					// A non-numeric count, unlike an id, leaves the previous value instead of
					// setting -1.
					this.currentItem.setCount(Long.valueOf(this.textBuffer.toString().trim()));
				}
			}
			else if (("size".equals(localName)) && ("size".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentItem.setSize(this.textBuffer.toString().trim());
				}
			}
			else if (("vername".equals(localName)) && ("vername".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentItem.setVersionName(this.textBuffer.toString().trim());
				}
			}
			else if (("vercode".equals(localName)) && ("vercode".equals(name)))
			{
				if ((this.textBuffer != null) && (this.textBuffer.toString().trim().matches("[0-9]+")))
				{
					this.currentItem.setVersionCode(Integer.valueOf(this.textBuffer.toString().trim()).intValue());
				}
			}
			else if (("md5".equals(localName)) && ("md5".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentItem.setMd5(this.textBuffer.toString().trim());
				}
			}

			break;
		case 1:
			if (this.currentGroup == null)
			{
				break;
			}
			if (("id".equals(localName)) && ("id".equals(name)))
			{
				if ((this.textBuffer != null) && (this.textBuffer.toString().trim().matches("[0-9]+")))
				{
					this.currentGroup.setId(Integer.valueOf(this.textBuffer.toString().trim()).intValue());
				}
				else
				{
					this.currentGroup.setId(-1);
				}
			}
			else if (("title".equals(localName)) && ("title".equals(name)))
			{
				if (this.textBuffer != null)
				{
					this.currentGroup.setTitle(this.textBuffer.toString().trim());
				}
			}

			break;
		case 2:
			// Because state stays at 2, every end tag after version up to the next item, gitem or
			// passcode start is also read here, and sets -1 when its text is not digits.
			if ((this.textBuffer != null) && (this.textBuffer.toString().trim().matches("[0-9]+")))
			{
				this.remoteVersion = Integer.valueOf(this.textBuffer.toString().trim()).intValue();
			}
			else
			{
				this.remoteVersion = -1;
			}
			break;
		case 3:
			// State 3 works the same way: later end tags overwrite the passcode with their own
			// trimmed text.
			this.passcode = this.textBuffer.toString().trim();
		}

		this.textBuffer.setLength(0);
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
	{
		if (("item".equals(localName)) && ("item".equals(name)))
		{
			this.state = 0;
			this.currentItem = new DictItem();
			// An item that appears before any gitem is created but belongs to no group.
			if (this.currentGroup != null)
			{
				this.currentGroup.addItem(this.currentItem);
			}
		}
		else if (("gitem".equals(localName)) && ("gitem".equals(name)))
		{
			// A group's id and title must come before its first item; once an item starts, state
			// stays 0 and later id or title tags fill that item.
			this.state = 1;
			this.currentGroup = new DictGroup();
			this.groups.add(this.currentGroup);
		}
		else if (("version".equals(localName)) && ("version".equals(name)))
		{
			this.state = 2;
		}
		else if (("passcode".equals(localName)) && ("passcode".equals(name)))
		{
			this.state = 3;
		}
	}
}
