/*
 * Keeps the chapter list of one serialized book, read from a cached XML file on disk and extended
 * from a server download. init and getChapters first parse the local file with ChapterListHandler,
 * then start a download into the shared CL_PATH file. The HttpChannel listener calls
 * onFinishChapList, which parses the download with the same handler, saves it to the local file by
 * copying or by merging through tryXmlSerializer, and then appends to or replaces mAbsChapters.
 * mStartChapIndex tracks how many chapters are held and sets the first chapter of the next
 * request. The local and server list versions decide whether the local file is reparsed or
 * dropped, and results reach the app only through APP.sendEmptyMessage codes, toasts and a
 * progress dialog.
 */
package com.torbedor.iReader.read.chap;

import android.text.TextUtils;
import android.util.Xml;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

public class SerializedEpubChapterListXML implements Serializable
{

	private static final long serialVersionUID = -384668919236586013L;
	/**
	 * Tag names shared by the parser and tryXmlSerializer, so changing one renames the element
	 * both in the written file and in the XML expected from the server.
	 */
	public static final String CHAPTER_LIST_VERSION = "vs";
	private static final String CHAPTER_LIST_PVS = "pvs";
	public static final String CHAPTER_COUNT = "totalRecord";
	private static final String CHAPTER = "cp";
	private static final String ID = "id";
	private static final String TITLE = "cn";
	private static final String CHAPTER_VERSION = "cv";
	private static final String CHAPTER_STATUS = "cs";
	private static final String BOOK_STATUS = "bs";
	private static final String WORD_COUNT = "wc";
	private static final String CHAPTER_LEV = "lev";
	private static final String CHAPTER_CDU = "cdu";
	private static final String CHAPTER_CWC = "cwc";
	private static final String CHAPTER_CSZ = "csz";
	private static final String CHAPTER_CONTENT_VERSION = "ccv";
	/**
	 * Each top-level state is 1<<8 plus its own offset, and each per-chapter state (0x11 to 0x19)
	 * contains the STATUS_CHAPTER bit 0x10. endElement compares parseState for equality, so every
	 * value must stay distinct.
	 */
	public static final int STATUS_VERSION_OBJ = (1 << 8);
	private static final int STATUS_BOOK_CONTENT_OBJ = (1 << 8) + 0x40;
	private static final int STATUS_BOOK_STATUS_OBJ = (1 << 8) + 0x30;
	public static final int STATUS_PVS_OBJ = (1 << 8) + 0x50;
	public static final int STATUS_CHAPTER_COUNT_OBJ = (1 << 8) + 0x20;
	private static final int STATUS_TITLE_OBJ = 0x11;
	private static final int STATUS_ID_OBJ = 0x12;
	private static final int STATUS_CS_OBJ = 0x13;
	private static final int STATUS_CV_OBJ = 0x14;
	private static final int STATUS_LEV_OBJ = 0x15;
	private static final int STATUS_WC_OBJ = 0x19;
	private static final int STATUS_CDU_OBJ = 0x16;
	private static final int STATUS_CWC_OBJ = 0x17;
	private static final int STATUS_CSZ_OBJ = 0x18;
	private static final int STATUS_CHAPTER = 0x10;
	/**
	 * These aliases have the same values as the _OBJ constants: startElement sets bits through
	 * these names and endElement compares against the _OBJ names.
	 */
	private static final int STATUS_TITLE = STATUS_TITLE_OBJ;
	private static final int STATUS_ID = STATUS_ID_OBJ;
	private static final int STATUS_CHAPTER_S = STATUS_CS_OBJ;
	private static final int STATUS_CHAPTER_V = STATUS_CV_OBJ;
	private static final int STATUS_CHAPTER_LEV = STATUS_LEV_OBJ;
	private static final int STATUS_CHAPTER_CDU = STATUS_CDU_OBJ;
	private static final int STATUS_CHAPTER_CWC = STATUS_CWC_OBJ;
	private static final int STATUS_CHAPTER_CSZ = STATUS_CSZ_OBJ;
	private static final int STATUS_CHAPTER_W = STATUS_WC_OBJ;
	public BookItem mBook;
	/**
	 * Set by the progress dialog's cancel listener and cleared at the start of each online load.
	 * When it is set, onFinishChapList returns before parsing and suppresses messages 113 and 114.
	 */
	private boolean isStop;
	/**
	 * True only when getChapters was called with isFromUI set; messages 113 and 114 are sent only
	 * in that case.
	 */
	public boolean mFromUI;

	/**
	 * Chapters in index order. It is null until a local file is parsed or a download succeeds, and
	 * onFinishChapList may append to it in place.
	 */
	public ArrayList<ChapterItem> mAbsChapters;

	/**
	 * Version from the last downloaded list; loadChapList_Local reparses the file while the local
	 * version is below this or the held list is empty.
	 */
	public int mServerChapListVersion;
	public int mLocalChapListVersion;
	/**
	 * -1 means no local file has been parsed yet, because a parsed file with no ccv, or with ccv
	 * -1, sets 0. onFinishChapList reports a content update only when this is not -1.
	 */
	public int mLocalContentVersion = -1;
	public int mChapListPvs;
	/**
	 * Number of chapters held after the last load; the next download asks for chapters starting at
	 * this value plus one.
	 */
	private int mStartChapIndex;

	public String mEditBookUrl;

	/**
	 * One download target shared by every instance, since the field is static. loadChapList_Online
	 * deletes it when it cancels an earlier request, and onFinishChapList deletes it after saving.
	 */
	public static final  String CL_PATH = PATH.getCacheDir() + "cl.cache2";

	private HttpChannel mHttpChannel;

	// book content info
	private String mBookStatus = "";

	public SerializedEpubChapterListXML(BookItem book)
	{
		this.mBook = book;
		mStartChapIndex = 0;
		mServerChapListVersion = 0;
		mChapListPvs = 0;
	}

	/**
	 * Unlike getChapters, this always starts a download for a non-zero book id after reading the
	 * local file, and it never shows a progress dialog.
	 */
	public ArrayList<ChapterItem> init()
	{
		mFromUI = false;
		if (mBook.mBookID != 0)
		{
			loadChapList_Local();
			loadChapList_Online();
		}
		return mAbsChapters;
	}

	/**
	 * Parses the local file, then downloads only when nothing is cached or mNewChapCount exceeds
	 * the cached count. For example, 20 cached chapters with mNewChapCount 25 download from
	 * chapter 21. With more cached chapters than chapCount and no refresh, it only sends 1141.
	 * When Device.getNetType() returns -1, it shows a toast, sends 920002 and returns whatever is
	 * cached, possibly null.
	 */
	public ArrayList<ChapterItem> getChapters(boolean isFromUI, int chapCount)
	{
		mFromUI = isFromUI;
		if (mBook.mBookID != 0)
		{
			loadChapList_Local();

			boolean bRefresh = false;
			if (null != mAbsChapters && !mAbsChapters.isEmpty())
			{
				if (mBook.mNewChapCount > mAbsChapters.size())
				{
					bRefresh = true;
				}
				else if (mAbsChapters.size() > chapCount)
				{
					APP.sendEmptyMessage(1141);
				}
			}

			if (mAbsChapters == null || mAbsChapters.isEmpty() || bRefresh)
			{
				if (Device.getNetType() == -1)
				{
					APP.showToast(R.string.tip_net_error);
					APP.sendEmptyMessage(920002);
					return mAbsChapters;
				}
				if (mFromUI)
				{
					// Cancelling the dialog only sets isStop; the request is not cancelled here,
					// and onFinishChapList drops its result.
					APP.showProgressDialog(APP.getString(R.string.refresh_tip),new APP.ProgressCancelListener() {
						@Override
						public void onCancel(Object obj) {
							isStop = true;
						}
					}, null);
				}
				loadChapList_Online();
			}
		}
		return mAbsChapters;
	}

	/**
	 * Reads the bs value from the latest parse: only "Y" in any letter case counts, and a missing
	 * or empty value gives false.
	 */
	public boolean getIsCompleted()
	{
		if (TextUtils.isEmpty(mBookStatus))
		{
			return false;
		}
		else
		{
			return mBookStatus.equalsIgnoreCase("Y");
		}
	}
	/**
	 * Returns one less than the held chapter count, or Integer.MAX_VALUE when at most one chapter
	 * is held; for example, 20 chapters give 19.
	 */
	public int getMaxChapNum()
	{
		if (mStartChapIndex <= 1)
		{
			return Integer.MAX_VALUE;
		}
		return mStartChapIndex -1;
	}

	/**
	 * SAX handler that turns the chapter list XML into SerialEpubChapterItem objects plus
	 * list-level values. A fresh handler is made for each parse, so contentVersion starts at -1,
	 * chapListPvs and chapListVersion at 0, and bookStatus at null.
	 */
	class ChapterListHandler extends  DefaultHandler2
	{
		private StringBuilder textBuffer;
		ArrayList<ChapterItem> chapters;
		int chapListVersion;
		int chapListPvs = 0;
		String bookStatus;
		int contentVersion = -1;
		private SerialEpubChapterItem currentItem;
		private int parseState;

		ChapterListHandler()
		{
		}

		@Override
		public void startDocument() throws SAXException
		{
			// Created here, so after a parse returns, chapters is a list, possibly empty.
			chapters = new ArrayList<ChapterItem>();
			textBuffer = new StringBuilder();
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Text can arrive in several chunks for one element, so it is collected until
			// endElement.
			textBuffer.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, name, attributes);
			// Clearing on every start drops text seen before a child tag. For a container, only
			// the whitespace after its last child remains, and that matches no branch.
			textBuffer.setLength(0);
			if (localName.compareTo(CHAPTER) == 0)
			{
				// Starting a cp resets the state and makes a new item from an empty string and 0;
				// the item is filled in as its child tags close.
				parseState = 0;
				currentItem = new SerialEpubChapterItem("", 0);
				parseState |= STATUS_CHAPTER;
			}
			else if (localName.compareTo(CHAPTER_STATUS) == 0)
			{
				// Each child tag ORs in its own constant. Because every per-chapter constant
				// already contains 0x10, the result inside a cp equals that constant; for example,
				// 0x10 | 0x11 gives 0x11 for cn.
				parseState |= STATUS_CHAPTER_S;
			}
			else if (localName.compareTo(CHAPTER_VERSION) == 0)
			{
				parseState |= STATUS_CHAPTER_V;
			}
			else if (localName.compareTo(WORD_COUNT) == 0)
			{
				parseState |= STATUS_CHAPTER_W;
			}
			else if (localName.compareTo(TITLE) == 0)
			{
				parseState |= STATUS_TITLE;
			}
			else if (localName.compareTo(ID) == 0)
			{
				parseState |= STATUS_ID;
			}
			else if (localName.compareTo(CHAPTER_COUNT) == 0)
			{
				// Top-level tags are reached with state 0, so, for example, vs yields exactly
				// 0x100, which is the value endElement looks for.
				parseState |= STATUS_CHAPTER_COUNT_OBJ;
			}
			else if (localName.compareTo(CHAPTER_LIST_VERSION) == 0)
			{
				parseState |= STATUS_VERSION_OBJ;
			}
			else if (localName.compareTo(CHAPTER_LIST_PVS) == 0)
			{
				parseState |= STATUS_PVS_OBJ;
			}
			else if (localName.compareTo(CHAPTER_CONTENT_VERSION) == 0)
			{
				parseState |= STATUS_BOOK_CONTENT_OBJ;
			}
			else if (localName.compareTo(BOOK_STATUS) == 0)
			{
				parseState |= STATUS_BOOK_STATUS_OBJ;
			}
			else if (localName.compareTo(CHAPTER_LEV) == 0)
			{
				parseState |= STATUS_CHAPTER_LEV;
			}
			else if (localName.compareTo(CHAPTER_CDU) == 0)
			{
				parseState |= STATUS_CHAPTER_CDU;
			}
			else if (localName.compareTo(CHAPTER_CWC) == 0)
			{
				parseState |= STATUS_CHAPTER_CWC;
			}
			else if (localName.compareTo(CHAPTER_CSZ) == 0)
			{
				parseState |= STATUS_CHAPTER_CSZ;
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException
		{
			super.endElement(uri, localName, name);
			// Empty elements are skipped and their fields keep their defaults; for example, an
			// empty ccv leaves contentVersion at -1.
			if (textBuffer.length() > 0)
			{
				String value = textBuffer.toString();
				// Text is used only when parseState equals exactly one known constant, that is,
				// when a single recognised tag is open.
				if (parseState == STATUS_VERSION_OBJ)
					chapListVersion = Integer.parseInt(value);
				else if (parseState == STATUS_PVS_OBJ){
					chapListPvs = Integer.parseInt(value);
				}
				else if (parseState == STATUS_BOOK_CONTENT_OBJ)
					contentVersion = Integer.parseInt(value);
				else if (parseState == STATUS_CHAPTER_COUNT_OBJ)
				{
					//不需要
				}
				else if (parseState == STATUS_BOOK_STATUS_OBJ)
				{
					bookStatus = value;
				}
				else if (parseState == STATUS_TITLE_OBJ)
				{
					currentItem.mName = value;
				}
				else if (parseState == STATUS_ID_OBJ)
				{
					// Ids in the file count from 1 and indexes count from 0, so id 5 becomes index
					// 4; this matches the i + 1 written by tryXmlSerializer.
					currentItem.setIndex(Integer.parseInt(value) - 1);
				}
				else if (parseState == STATUS_CS_OBJ)
				{
					// A chapter is marked deleted only when cs is 1; any other number, including
					// 0, leaves it present.
					currentItem.setDeleted(((TextUtils.isEmpty(value) ? 0 : Integer
							.parseInt(value)) == 1));
				}
				else if (parseState == STATUS_CV_OBJ)
				{
					currentItem.setEditVersion(0);
				}
				else if (parseState == STATUS_WC_OBJ)
				{
					// A non-numeric vs, pvs, ccv, id, wc or lev throws NumberFormatException. That
					// ends the parse, and the exception reaches the caller's catch.
					currentItem.mWordCount = Integer.parseInt(value);
				}
				else if (parseState == STATUS_LEV_OBJ)
				{
					currentItem.mLevel = Integer.parseInt(value);
				}
				else if (parseState == STATUS_CDU_OBJ)
				{
					currentItem.mChapFiles = value;
				}
				else if (parseState == STATUS_CWC_OBJ)
				{
					currentItem.mChapWords = value;
				}
				else if (parseState == STATUS_CSZ_OBJ)
				{
					currentItem.mChapSizes = value;
				}
				// Cleared after use, so the closing parent tag sees only the text that follows
				// this child.
				textBuffer.setLength(0);
			}
			if (localName.compareTo(CHAPTER) == 0)
			{
				// AND NOT removes every bit of the constant. Closing cn (0x11) therefore also
				// clears the 0x10 bit, and the next child's constant sets it again.
				parseState &= ~STATUS_CHAPTER;
				// The item is added only when its cp closes, so a cp still open when parsing fails
				// is never added.
				chapters.add(currentItem);
			}
			else if (localName.compareTo(CHAPTER_STATUS) == 0)
				parseState &= ~STATUS_CHAPTER_S;
			else if (localName.compareTo(CHAPTER_VERSION) == 0)
				parseState &= ~STATUS_CHAPTER_V;
			else if (localName.compareTo(WORD_COUNT) == 0)
				parseState &= ~STATUS_CHAPTER_W;
			else if (localName.compareTo(TITLE) == 0)
				parseState &= ~STATUS_TITLE;
			else if (localName.compareTo(ID) == 0)
				parseState &= ~STATUS_ID;
			else if (localName.compareTo(CHAPTER_COUNT) == 0)
				parseState &= ~STATUS_CHAPTER_COUNT_OBJ;
			else if (localName.compareTo(CHAPTER_LIST_VERSION) == 0)
				parseState &= ~STATUS_VERSION_OBJ;
			else if (localName.compareTo(CHAPTER_LIST_PVS) == 0)
				parseState &= ~STATUS_PVS_OBJ;
			else if (localName.compareTo(CHAPTER_CONTENT_VERSION) == 0)
				parseState &= ~STATUS_BOOK_CONTENT_OBJ;
			else if (localName.compareTo(BOOK_STATUS) == 0)
				parseState &= ~STATUS_BOOK_STATUS_OBJ;
			else if (localName.compareTo(CHAPTER_LEV) == 0)
				parseState &= ~STATUS_CHAPTER_LEV;
			else if (localName.compareTo(CHAPTER_CDU) == 0)
				parseState &= ~STATUS_CHAPTER_CDU;
			else if (localName.compareTo(CHAPTER_CWC) == 0)
				parseState &= ~STATUS_CHAPTER_CWC;
			else if (localName.compareTo(CHAPTER_CSZ) == 0)
				parseState &= ~STATUS_CHAPTER_CSZ;
		}
	}

	/**
	 * Load chaplist from Local
	 */
	private ArrayList<ChapterItem> loadChapList_Local()
	{
		// Both versions start at 0, so a non-empty list is reused until a download reports a
		// higher list version.
		if (mLocalChapListVersion >= mServerChapListVersion && mAbsChapters != null
				&& !mAbsChapters.isEmpty())
		{
			return mAbsChapters;
		}
		String chapFileName = PATH.getChapListPathName_New(mBook.mBookID);
		try
		{
			// A missing file leaves mAbsChapters and the counters unchanged, so mAbsChapters may
			// still be null.
			if (FILE.isExist(chapFileName))
			{
				LOG.I("LOG", "-------Start XML Parser-------");
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser parse = spf.newSAXParser();
				XMLReader xmlreader = parse.getXMLReader();
				ChapterListHandler chapterListHandler = new ChapterListHandler();
				xmlreader.setContentHandler(chapterListHandler);
				InputSource inputSource = new InputSource(new FileInputStream(chapFileName));
				xmlreader.parse(inputSource);
				mAbsChapters = chapterListHandler.chapters;
				mLocalChapListVersion = chapterListHandler.chapListVersion;
				mChapListPvs = chapterListHandler.chapListPvs;
				// A file without a usable ccv maps to 0 here. -1 therefore survives only while no
				// file has been parsed, which onFinishChapList relies on.
				mLocalContentVersion = chapterListHandler.contentVersion == -1 ? 0
						: chapterListHandler.contentVersion;
				mBookStatus = chapterListHandler.bookStatus;
				// The next download starts after the last chapter held; 20 parsed chapters make
				// the request use sid=21.
				mStartChapIndex = mAbsChapters.size();
				LOG.I("LOG", "-------ZYEPUB End XML Parser-------");
			}
		}
		catch (Exception e)
		{
			// A file that fails to parse is deleted so the next load does not read it again, and
			// the reset makes the next request start from chapter 1.
			FILE.delete(chapFileName);
			mStartChapIndex = 0;
			LOG.e(e);
		}
		return mAbsChapters;
	}

	/**
	 * Load chaplist from remote
	 */
	private void loadChapList_Online()
	{
		// Only one request runs per instance: an earlier one is cancelled and its partial download
		// removed before a new one starts.
		if (mHttpChannel != null)
		{
			mHttpChannel.cancel();
			mHttpChannel = null;
			FILE.delete(CL_PATH);
		}
		isStop = false;

		if (mBook.mBookID == 0)
			return;
		String strChapterUrl = URL.URL_CHAP_LIST_NEW;
		strChapterUrl += "&bid=" + mBook.mBookID;
		// sid asks for the chapters after those held, and vs sends the local list version; 20
		// chapters held at version 3 give &sid=21&vs=3.
		strChapterUrl += "&sid=" + (mStartChapIndex + 1);
		strChapterUrl += "&vs=" + mLocalChapListVersion;
		// The timestamp parameter is added only when mNewChapCount is positive.
		if (mBook.mNewChapCount > 0)
		{
			strChapterUrl += "&timestamp=" + DATE.getFixedTimeStamp();
		}
		mHttpChannel = new HttpChannel();
		mHttpChannel.setListener(new HttpEventListener()
		{

			@Override
			public void onHttpEvent(HttpRequestTask task, int event, Object data)
			{
				// Event 7 leads to onFinishChapList. Event 0 sends 920002, plus 114 for a UI load
				// that was not cancelled, and any other event is ignored.
				switch (event)
				{
					case 0:
						APP.sendEmptyMessage(920002);
						if (mFromUI && !isStop)
						{
							APP.sendEmptyMessage(114);
						}
						break;
					case 7:
						onFinishChapList();
						break;
				}
			}
		});
		// The URL goes through URL.appendURLParam first, and the response is saved to CL_PATH
		// instead of being held in memory.
		String encryptedUrl = URL.appendURLParam(strChapterUrl);
		mHttpChannel.download(encryptedUrl, CL_PATH);
	}

	/**
	 * Parses the downloaded CL_PATH file, saves it as or into the local list file, and merges the
	 * result into mAbsChapters. A missing download, a cancel or a thrown exception each send
	 * 920002.
	 */
	private void onFinishChapList()
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try
		{
			SAXParser parse = spf.newSAXParser();
			XMLReader xmlreader = parse.getXMLReader();
			String chapFileName = PATH.getChapListPathName_New(mBook.mBookID);
			File tmp = new File(CL_PATH);
			// With no downloaded file, this reports 920002, plus 114 for a UI load that was not
			// cancelled.
			if (!tmp.exists())
			{
				APP.sendEmptyMessage(920002);
				if (mFromUI && !isStop)
				{
					APP.sendEmptyMessage(114);
				}
				return;
			}
		
			ChapterListHandler chapterListHandler = new ChapterListHandler();
			xmlreader.setContentHandler(chapterListHandler);

			SerialEpubChapterItem chapter = null;

			// A cancelled load returns here, before the download is parsed, and leaves CL_PATH and
			// the local list untouched.
			if (isStop)
			{
				APP.sendEmptyMessage(920002);
				return;
			}
			if (!tmp.exists())
			{
				APP.sendEmptyMessage(920002);
				return;
			}
			InputSource inputSource = new InputSource(new FileInputStream(CL_PATH));
			xmlreader.parse(inputSource);

			// mServerChapListVersion is set before the checks below, so the comparison with
			// mLocalChapListVersion sees the new value.
			mServerChapListVersion = chapterListHandler.chapListVersion;
			int serverVersion = chapterListHandler.chapListVersion;
			//判断章节有没有更新
			boolean isChapterUpdate = false;
			//判断内容有没有更新
			boolean contentUpdate = (mLocalContentVersion != -1 && chapterListHandler.contentVersion != -1 && chapterListHandler.contentVersion > mLocalContentVersion);
			// A content update needs both a locally parsed ccv and a server ccv, with the server's
			// value larger, for example local 2 and server 3. The per-book preference flag makes
			// 920017 go out only the first time this is seen for the book.
			if (contentUpdate)
			{
				if(!TmpBookPrefs.getInstance().getBoolean("chapter_content_delete_dialog"+mBook.mBookID,false)){
					TmpBookPrefs.getInstance().putBoolean("chapter_content_delete_dialog"+mBook.mBookID,true);
					APP.sendEmptyMessage(920017);
				}
			} 

			// Saving goes ahead when the download has chapters, or has none but carries a content
			// update. An empty download without one leaves the local file as it is.
			if (!(chapterListHandler.chapters == null || (chapterListHandler.chapters.isEmpty() && !contentUpdate)))
			{
				// list version changed: drop the local list file
				if(mServerChapListVersion != mLocalChapListVersion){
					// A different list version drops the local file, so the else branch copies the
					// download as the whole new file instead of merging it.
					FILE.delete(chapFileName);				
				}
				mChapListPvs = chapterListHandler.chapListPvs;
				// When the local file is kept, the held chapters and the downloaded ones are
				// rewritten together and renumbered by tryXmlSerializer.
				if (FILE.isExist(chapFileName))
				{
					tryXmlSerializer(chapterListHandler.chapters, serverVersion, chapterListHandler.chapListPvs, chapterListHandler.contentVersion,
							chapterListHandler.bookStatus);
				}
				else
				{
					// With no local file, the downloaded XML is copied as it is, so its own ids
					// and header values become the local file.
					FILE.createEmptyFile(chapFileName);
					File file = new File(chapFileName);
					file.createNewFile();
					FILE.copy(CL_PATH, chapFileName);
				}
				FILE.delete(CL_PATH);
				isChapterUpdate = true;
			}
			else
			{
				isChapterUpdate = false;
			}
			if (mFromUI)
			{
				// A UI load that ends with nothing held and nothing downloaded sends 114 and
				// returns before mStartChapIndex is updated.
				if ((mAbsChapters == null || mAbsChapters.size() == 0)
						&& (chapterListHandler.chapters == null || chapterListHandler.chapters
								.isEmpty()))
				{
					APP.sendEmptyMessage(114);
					return;
				}
				else
				{
					if (!isStop)
					{
						APP.sendEmptyMessage(113);
					}
				}
			}
			// When both lists have chapters, the download is appended only if its first chapter
			// index differs from the first one held. For example, held indexes 0 to 19 plus three
			// downloaded chapters starting at 20 give 0 to 22, while a download starting at 0 is
			// not appended.
			if (!(mAbsChapters == null || mAbsChapters.size() <= 0)
					&& !(chapterListHandler == null || chapterListHandler.chapters == null || chapterListHandler.chapters
							.size() <= 0))
			{
				chapter = (SerialEpubChapterItem) mAbsChapters.get(0);
				if (((SerialEpubChapterItem) chapterListHandler.chapters.get(0)).getChapIndex() != chapter
						.getChapIndex())
					mAbsChapters.addAll(mAbsChapters.size(), chapterListHandler.chapters);
				mServerChapListVersion = chapterListHandler.chapListVersion;
				mChapListPvs = chapterListHandler.chapListPvs;
				mBookStatus = chapterListHandler.bookStatus;
			}
			else
			{
				// With nothing held, a non-empty download becomes the list, and an empty one
				// leaves mAbsChapters as it was.
				if (!(chapterListHandler == null || chapterListHandler.chapters.size() <= 0))
				{
					mAbsChapters = chapterListHandler.chapters;
					mServerChapListVersion = chapterListHandler.chapListVersion;
					mChapListPvs = chapterListHandler.chapListPvs;
					mBookStatus = chapterListHandler.bookStatus;
				}
			}

			// Recomputed from the final list, so the next request's sid follows the last chapter
			// now held.
			mStartChapIndex = mAbsChapters == null ? 0 : mAbsChapters.size();
			// Sends 920002 when nothing is held and 1141 when chapters were saved; a non-empty
			// list with nothing saved sends neither.
			if (mAbsChapters == null || mAbsChapters.isEmpty())
			{
				APP.sendEmptyMessage(920002);
			}
			else if (isChapterUpdate)
			{
				APP.sendEmptyMessage(1141);
			}

		}
		catch (Exception e)
		{
			// Parse and file errors end here, and unlike loadChapList_Local, this path does not
			// delete the local list file.
			LOG.e(e);
			APP.sendEmptyMessage(920002);
			if (mFromUI && !isStop)
				APP.sendEmptyMessage(114);
		}

	}

	/**
	 * Writes the held chapters, then the downloaded ones, into a .tmp file and renames it onto the
	 * local list path as the last step. Ids are renumbered from 1 across both lists: 10 held and 3
	 * downloaded give ids 1 to 13 and totalRecord 13. Header values come from the arguments, so
	 * contentVersion may be written as -1, which loadChapList_Local later reads as 0.
	 */
	private void tryXmlSerializer(ArrayList<ChapterItem> chapters, int serverVersion, int serverPvs, int contentVersion,
			String bookStatus) throws Exception
	{
		String chapFileName = PATH.getChapListPathName_New(mBook.mBookID) + ".tmp";
		File tempFile = new File(chapFileName);
		tempFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(tempFile);
		long time = System.currentTimeMillis();

		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(fos, "UTF-8");

		// These two counts set both the loop bounds and totalRecord, and a null list counts as 0.
		int chapLength = chapters == null ? 0 : chapters.size();
		int oldChapLength = mAbsChapters == null ? 0 : mAbsChapters.size();
		serializer.startDocument("UTF-8", false);
		// The nesting cb > page > totalRecord and cb > cls > cp matches what ChapterListHandler
		// reads; the handler ignores the cb, page and cls tags themselves.
		serializer.startTag(null, "cb");

		serializer.startTag(null, "vs");
		serializer.text(String.valueOf(serverVersion));
		serializer.endTag(null, "vs");

		serializer.startTag(null, "pvs");
		serializer.text(String.valueOf(serverPvs));
		serializer.endTag(null, "pvs");

		serializer.startTag(null, "ccv");
		serializer.text(String.valueOf(contentVersion));
		serializer.endTag(null, "ccv");

		serializer.startTag(null, "bs");
		serializer.text(bookStatus == null ? "" : bookStatus);
		serializer.endTag(null, "bs");

		serializer.startTag(null, "page");
		serializer.startTag(null, "totalRecord");
		serializer.text(String.valueOf(chapLength + oldChapLength));
		serializer.endTag(null, "totalRecord");
		serializer.endTag(null, "page");

		serializer.startTag(null, "cls");
		for (int i = 0; i < oldChapLength; ++i)
		{
			SerialEpubChapterItem temp = (SerialEpubChapterItem) mAbsChapters.get(i);
			serializer.startTag(null, CHAPTER);

			serializer.startTag(null, ID);
			serializer.text(String.valueOf(i + 1));
			serializer.endTag(null, ID);

			serializer.startTag(null, TITLE);
			serializer.text(temp.mName);
			serializer.endTag(null, TITLE);

			// cv comes from getEditVersion, and cs is written as 1 or 0 from isDeleted, which
			// matches the parser's rule that only 1 means deleted.
			serializer.startTag(null, CHAPTER_VERSION);
			serializer.text(String.valueOf(temp.getEditVersion()));
			serializer.endTag(null, CHAPTER_VERSION);

			serializer.startTag(null, CHAPTER_STATUS);
			serializer.text(String.valueOf((temp.isDeleted() ? 1 : 0)));
			serializer.endTag(null, CHAPTER_STATUS);

			serializer.startTag(null, WORD_COUNT);
			serializer.text(String.valueOf(temp.mWordCount));
			serializer.endTag(null, WORD_COUNT);

			serializer.startTag(null, CHAPTER_LEV);
			serializer.text(String.valueOf(temp.mLevel));
			serializer.endTag(null, CHAPTER_LEV);

			serializer.startTag(null, CHAPTER_CDU);
			serializer.text(temp.mChapFiles);
			serializer.endTag(null, CHAPTER_CDU);

			serializer.startTag(null, CHAPTER_CWC);
			// A null cwc or csz is written as empty text, which the parser skips, so the item
			// keeps its defaults when reloaded.
			serializer.text(temp.mChapWords == null ? "" : temp.mChapWords);
			serializer.endTag(null, CHAPTER_CWC);

			serializer.startTag(null, CHAPTER_CSZ);
			serializer.text(temp.mChapSizes == null ? "" : temp.mChapSizes);
			serializer.endTag(null, CHAPTER_CSZ);

			serializer.endTag(null, CHAPTER);

		}
		for (int i = 0; i < chapLength; ++i)
		{
			SerialEpubChapterItem temp = (SerialEpubChapterItem) chapters.get(i);
			serializer.startTag(null, CHAPTER);

			serializer.startTag(null, ID);
			// Downloaded chapters continue the numbering after the held ones instead of keeping
			// their server ids.
			serializer.text(String.valueOf(oldChapLength + i + 1));
			serializer.endTag(null, ID);

			serializer.startTag(null, TITLE);
			serializer.text(temp.mName);
			serializer.endTag(null, TITLE);

			serializer.startTag(null, CHAPTER_VERSION);
			serializer.text(String.valueOf(temp.getEditVersion()));
			serializer.endTag(null, CHAPTER_VERSION);

			serializer.startTag(null, CHAPTER_STATUS);
			serializer.text(String.valueOf((temp.isDeleted() ? 1 : 0)));
			serializer.endTag(null, CHAPTER_STATUS);

			serializer.startTag(null, WORD_COUNT);
			serializer.text(String.valueOf(temp.mWordCount));
			serializer.endTag(null, WORD_COUNT);

			serializer.startTag(null, CHAPTER_LEV);
			serializer.text(String.valueOf(temp.mLevel));
			serializer.endTag(null, CHAPTER_LEV);

			serializer.startTag(null, CHAPTER_CDU);
			serializer.text(temp.mChapFiles);
			serializer.endTag(null, CHAPTER_CDU);

			serializer.startTag(null, CHAPTER_CWC);
			serializer.text(temp.mChapWords == null ? "" : temp.mChapWords);
			serializer.endTag(null, CHAPTER_CWC);

			serializer.startTag(null, CHAPTER_CSZ);
			serializer.text(temp.mChapSizes == null ? "" : temp.mChapSizes);
			serializer.endTag(null, CHAPTER_CSZ);

			serializer.endTag(null, CHAPTER);
		}
		serializer.endTag(null, "cls");
		serializer.endTag(null, "cb");
		serializer.endDocument();
		LOG.I("LOG", "ZYEPUB Chap 2 XML parser Time :" + (System.currentTimeMillis() - time));
		fos.flush();
		fos.close();
		// Because the rename comes last, an exception while writing propagates to onFinishChapList
		// before this call is reached.
		FILE.rename(chapFileName, PATH.getChapListPathName_New(mBook.mBookID));
	}

}
