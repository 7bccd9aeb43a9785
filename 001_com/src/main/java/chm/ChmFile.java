/*
 * Opens a compiled help archive through a RandomAccessFile, indexes its directory entries, and
 * serves each entry's bytes either raw or by decompressing it frame by frame. init must run first:
 * it allocates the headers, the decoder and the entry lists, and it derives the cache directory.
 * load then parses the headers and the directory blocks, sorts the entries into HTML and other
 * lists, and reads the reset table and control data that every compressed read depends on. The
 * read, write and extract methods share one decoder (lzxState), one block buffer and one file
 * pointer, so calls on one instance have to be serialised. After a read the decoder stays on the
 * last frame it produced, so a following read of a nearby entry can skip work.
 */
package chm;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChmFile {

	protected static final String SPAN_INFO_PATH = "::DataSpace/Storage/MSCompressed/SpanInfo";
	protected static final String RESET_TABLE_PATH = "::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	protected static final String CONTENT_PATH = "::DataSpace/Storage/MSCompressed/Content";
	protected static final String CONTROL_DATA_PATH = "::DataSpace/Storage/MSCompressed/ControlData";

	/**
	 * Entries for which isHtml() is true; listTopLevel, listChildren and getTitle read from this
	 * list.
	 */
	protected ArrayList<ChmEntry> dirEntries;
	/**
	 * Every other entry outside the four internal paths, folders included; readFile, findEntry and
	 * writeFile search this list before dirEntries.
	 */
	protected ArrayList<ChmEntry> fileEntries;
	protected ChmHeader header;
	protected ChmDirHeader directoryHeader;
	protected LzxcControl blockDecoder;
	protected LzxcResetTable resetTable;
	protected LzxDecoder lzxState;

	protected String filePath;
	protected String rootPath;
	protected String encoding;
	protected RandomAccessFile file;
	/**
	 * The four internal entries are matched by exact path during load: content holds the
	 * compressed stream, the reset table gives each frame's start inside it, and control data sets
	 * up the decoder.
	 */
	protected ChmEntry contentEntry;
	protected ChmEntry spanInfoEntry;
	protected ChmEntry resetTableEntry;
	protected ChmEntry controlDataEntry;
	/**
	 * The last non-HTML entry for which isHhc() is true, or null when load found none.
	 */
	public ChmEntry homePage;

	/**
	 * rootPath plus the digest name, with no trailing '/'; every extraction target must resolve
	 * inside it.
	 */
	protected String cacheDir;

	/**
	 * Holds the compressed bytes of one frame; loadBlock grows it when needed and never shrinks
	 * it.
	 */
	protected byte[] blockBuffer;

	/**
	 * Polled between entries by load and by the listing loops; init clears it.
	 */
	boolean cancelled;
	boolean opened;
	/**
	 * Quote state for writeHtmlChunk; it carries across the chunks of one entry, and
	 * writeHtmlEntry sets it to true before each entry.
	 */
	boolean inQuotes;

	public ChmFile() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public void cancel() {
		cancelled = true;
	}
	
	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isOpenFor(String fileName) {
		return opened && filePath.equals(fileName);
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * Must be called before load, because load and all reads rely on the objects created here.
	 * Lists are reused and cleared rather than replaced, and the decoder objects survive between
	 * archives.
	 */
	public void init(String fileName, String tempPath) {
		this.filePath = fileName;
		this.rootPath = tempPath;

		if (dirEntries == null)
			dirEntries = new ArrayList<ChmEntry>();
		else
			dirEntries.clear();

		if (fileEntries == null)
			fileEntries = new ArrayList<ChmEntry>();
		else
			fileEntries.clear();

		if (header == null)
			header = new ChmHeader();

		if (directoryHeader == null)
			directoryHeader = new ChmDirHeader();

		if (blockDecoder == null)
			blockDecoder = new LzxcControl();

		if (resetTable == null)
			resetTable = new LzxcResetTable();

		if (lzxState == null)
			lzxState = new LzxDecoder();
		
		// Makes rootPath end with '/' so the digest name can be appended directly, e.g.
		// "/sdcard/tmp" becomes "/sdcard/tmp/"; an empty path becomes "/".
		int tlen = this.rootPath.length();
	    if (tlen <= 0) {
	    	this.rootPath = "/";
	    } else { // correct root path
	    	if (this.rootPath.charAt(tlen - 1) != '/') {
	    		this.rootPath += "/";
	    	}
		}
		
		homePage = null;
		cacheDir = rootPath + computeCacheDirName();
		cancelled = false;
		opened = false;
	}

	/**
	 * Returns false when a header, a PMGL block, the reset table or the control data fails to
	 * parse, or when cancelled. In those cases the file stays open and opened stays false; opened
	 * is set only after every step succeeds.
	 */
	public boolean load(boolean extract) throws IOException {

		close();

		file = new RandomAccessFile(filePath, "r");
		
		if (!header.readHeader(file)) {
			return false;
		}

		file.seek(header.sectionOffset);

		if (!directoryHeader.readHeader(file)) {
			return false;
		}

		PmglHeader pmgl = null;
		pmgl = new PmglHeader();
		byte[] tmb = new byte[4];
		// Sized to the block length minus the 20 bytes the code counts as the magic plus the PMGL
		// header; a 4096-byte block gives 4076 bytes of entry data.
		byte[] bufb = new byte[directoryHeader.blockLength - 4 * 5];
		for (int i = 0; i < directoryHeader.numBlocks && !cancelled; i++) {
			
			file.read(tmb, 0, 4);
			
			// Blocks without the PMGL magic are skipped whole, so the file pointer stays aligned
			// to the start of the next block.
			if (!(tmb[0] == 'P' && tmb[1] == 'M' && tmb[2] == 'G' && tmb[3] == 'L')) {
				file.skipBytes(directoryHeader.blockLength - 4);
				continue;
			}

			if (!pmgl.readHeader(file)) {
				return false;
			}

			file.read(bufb, 0, bufb.length);
			
			// readEntry returns the offset just past the entry it parsed. Parsing stops at the
			// block length minus the PMGL header length and 20, or when cancelled.
			for (int offs = 0; !cancelled && offs < (directoryHeader.blockLength - (pmgl.headerLength+4*5));) {		
				ChmEntry entry = new ChmEntry();
				offs = entry.readEntry(bufb, offs, header.encoding);

				// Internal entries are kept aside and never listed. All other entries go to
				// dirEntries when HTML and to fileEntries otherwise.
				if (entry.path.equals(SPAN_INFO_PATH))
					spanInfoEntry = entry;
				else if (entry.path.equals(RESET_TABLE_PATH))
					resetTableEntry = entry;
				else if (entry.path.equals(CONTENT_PATH))
					contentEntry = entry;
				else if (entry.path.equals(CONTROL_DATA_PATH))
					controlDataEntry = entry;
				else {
					if (entry.isHtml()) {
						dirEntries.add(entry);
					} else {
						if (entry.isHhc()) {
							homePage = entry;
						}
						fileEntries.add(entry);
					}
				}
				// With extract set, a folder entry gets its directory created, but only if its
				// path resolves inside the cache directory.
				if (extract && entry.isFolder() && isInCacheDir(cacheDir + entry.path)) {
					File dir = new File(cacheDir + entry.path);
					if (!dir.exists())
						dir.mkdirs();
				}
			}
			
		}
		
		// The title from the system file is kept in the encoding field, which getTitle returns.
		String tempStr = readSystemTitle();
		this.encoding = (tempStr != null) ? tempStr.trim() : tempStr;

		// Checked after the directory walk, so a cancelled load skips the decoder setup and leaves
		// opened false.
		if (cancelled) {
			return false;
		}

		// Like section 0 entries, the reset table and the control data are read uncompressed at
		// header.fileSize plus the entry offset.
		file.seek(header.fileSize + resetTableEntry.offset);

		if (!resetTable.readResetTable(file, resetTableEntry.length)) {
			return false;
		}

		file.seek(header.fileSize + controlDataEntry.offset);

		if (!blockDecoder.readHeader(file)) {
			return false;
		}

		// Sizes the decoder window from the control data; no compressed read works before this
		// step.
		lzxState.initWindow(blockDecoder.getWindowBits());
	
		opened = true;
		
		return true;
	}

	/**
	 * Called at the start of load, so loading again releases the previous handle.
	 */
	public void close() throws IOException {
		if (file != null) {
			file.close();
		}
		opened = false;
	}

	public byte[][] readEntry(ChmEntry entry) {
		return readEntryBlocks(entry);
	}

	/**
	 * Exact path match, fileEntries first; returns null and logs when nothing matches.
	 */
	public byte[][] readFile(String filePath) {
		for (int i = 0; i < fileEntries.size(); i++) {
			ChmEntry entry = fileEntries.get(i);
			if (filePath.equals(entry.path) && entry.isAbsoluteFile()) {
				return readEntryBlocks(entry);
			}
		}
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry entry = dirEntries.get(i);
			if (filePath.equals(entry.path) && entry.isAbsoluteFile()) {
				return readEntryBlocks(entry);
			}
		}
		ErrorLogger.getInstance().set(1, "Chm", "getFile", "Not found file path:" + filePath);
		return null;
	}
	
	/**
	 * Same search order as readFile, but the test is matchesPath instead of string equality.
	 */
	public ChmEntry findEntry(String filePath) {
		for (int i = 0; i < fileEntries.size(); i++) {
			ChmEntry entry = fileEntries.get(i);
			if (entry.isAbsoluteFile() && entry.matchesPath(filePath)) {
				return entry;
			}
		}
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry entry = dirEntries.get(i);
			if (entry.isAbsoluteFile() && entry.matchesPath(filePath)) {
				return entry;
			}
		}
		return null;
	}

	public boolean writeEntry(OutputStream os, ChmEntry entry) throws IOException {
		return writeEntryData(os, entry);
	}

	/**
	 * Picks the first entry whose path appears anywhere inside filePath, so list order decides
	 * between overlapping paths. dirEntries are not filtered by isAbsoluteFile here.
	 */
	public boolean writeFile(OutputStream os, String filePath) throws IOException {
		for (int i = 0; i < fileEntries.size(); i++) {
			ChmEntry entry = fileEntries.get(i);
			if (entry.isAbsoluteFile() && -1 != filePath.indexOf(entry.path)) {
				return writeEntryData(os, entry);
			}
		}
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry entry = dirEntries.get(i);
			if (-1 != filePath.indexOf(entry.path)) {
				return writeEntryData(os, entry);
			}
		}
		ErrorLogger.getInstance().set(1, "Chm", "getFile", "Not found file path:" + filePath);
		return false;
	}
	
	/**
	 * Only the first entry whose path starts with path, or with '/' followed by path, is handled;
	 * "a/b.htm" matches "/a/b.htm" at position 1. A caller length equal to the entry's length
	 * returns true without writing. A null destPath resolving outside the cache directory gives
	 * false.
	 */
	public boolean extractDirEntry(String path, long dirLength, String destPath) throws IOException {
		boolean result = false;
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry entry = dirEntries.get(i);
			int matchPos = entry.path.indexOf(path);
			if (matchPos == 0 ||
				(matchPos == 1 && entry.path.charAt(0) == '/')) {
				if (dirLength == entry.length) {
					return true;
				}
				if (destPath == null) {
					destPath = this.resolvePath(entry.path);
					if (!isInCacheDir(destPath)) {
						break;
					}
				}
				File file = new File(ByteOrderUtils.parentPath(destPath));
				if (!file.exists()) {
					file.mkdirs();
				}
				OutputStream os = new FileOutputStream(destPath);
				result = writeEntryData(new BufferedOutputStream(os), entry);
				os.close();
				break;
			}
		}
		return result;
	}
	
	/**
	 * Same matching, length shortcut and destination rules as extractDirEntry, applied to
	 * fileEntries.
	 */
	public boolean extractFileEntry(String path, long fileLength, String destPath) throws IOException {
		boolean result = false;
		for (int i = 0; i < fileEntries.size(); i++) {
			ChmEntry entry = fileEntries.get(i);
			int matchPos = entry.path.indexOf(path);
			if (matchPos == 0 ||
				(matchPos == 1 && entry.path.charAt(0) == '/')) {
				if (fileLength == entry.length) {
					return true;
				}
				if (destPath == null) {
					destPath = this.resolvePath(entry.path);
					if (!isInCacheDir(destPath)) {
						break;
					}
				}
				File file = new File(ByteOrderUtils.parentPath(destPath));
				if (!file.exists()) {
					file.mkdirs();
				}
				OutputStream os = new FileOutputStream(destPath);
				result = writeEntryData(new BufferedOutputStream(os), entry);
				os.close();
				break;
			}
		}
		return result;
	}

	/**
	 * An existing target file counts as success without being rewritten. The body goes through
	 * writeHtmlEntry, so newlines may be inserted.
	 */
	public boolean extractHomePage(String tempPath) throws IOException {
		if (homePage == null)
			return false;
		if (tempPath == null) {
			tempPath = resolvePath(homePage.path);
			if (!isInCacheDir(tempPath))
				return false;
		}
		final File file = new File(tempPath);
		if (file.exists())
			return true;
		File parent = new File(ByteOrderUtils.parentPath(tempPath));
		if (!parent.exists()) {
			parent.mkdirs();
		}
		if (!parent.exists())
			return false;
		final OutputStream os = new FileOutputStream(tempPath);
		boolean result = writeHtmlEntry(new BufferedOutputStream(os), homePage);
		os.close();
		return result;
	}

	/**
	 * Always returns true; targets outside the cache directory are skipped. Parent directories are
	 * not created here, since load(true) creates them for folder entries.
	 */
	public boolean extractAllFiles() throws IOException {
		for (int i = 0; i < fileEntries.size(); i++) {
			ChmEntry entry = fileEntries.get(i);
			if (entry.isAbsoluteFile()) {
				String target = resolvePath(entry.path);
				if (!isInCacheDir(target)) {
					continue;
				}
				OutputStream os = new FileOutputStream(target);
				writeEntryData(new BufferedOutputStream(os), entry);
				os.close();
			}
		}
		return true;
	}

	public boolean extractAllDirs() throws IOException {
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry entry = dirEntries.get(i);
			if (entry.isAbsoluteFile()) {
				String target = resolvePath(entry.path);
				if (!isInCacheDir(target)) {
					continue;
				}
				OutputStream os = new FileOutputStream(target);
				writeEntryData(new BufferedOutputStream(os), entry);
				os.close();
			}
		}
		return true;
	}
	
	/**
	 * Section 0 entries are stored raw. Other entries live in the decompressed content stream,
	 * split into frames of resetIntervalBytes each, and the decoder must replay frames from the
	 * nearest reset point.
	 */
	public boolean writeEntryData(OutputStream os, final ChmEntry entry) throws IOException {
		if (entry.section == 0) {
			// Fast read info in uncompressed
			byte[] data = new byte[entry.length];
			file.seek(header.fileSize + entry.offset);
			file.read(data, 0, entry.length);
			os.write(data);
			os.flush();
			return true;
		}

		// Example: with 32768-byte frames, offset 70000 and length 10000 give frameLow 2,
		// frameHigh 2, frameOffset 4464 and frameEndOffset 14464, so a 10000-byte slice of frame 2
		// is written.
		final int requiredFrameLow = (int)(entry.offset / resetTable.resetIntervalBytes ); // frame offset of entry
		final int requiredFrameHigh = (int)((entry.offset + entry.length) / resetTable.resetIntervalBytes ); // end frame offset of entry
		final int frameOffset = (int)(entry.offset % resetTable.resetIntervalBytes); // offset within frame of entry
		final int frameEndOffset = (int)((entry.offset + entry.length) % resetTable.resetIntervalBytes); // offset within endframe of entry
		// Rounds frameLow down to a reset point; with resetBlocks 2 and frameLow 5, decoding
		// restarts at frame 4.
		final int resetOffset = requiredFrameLow - (requiredFrameLow % blockDecoder.resetBlocks);
		
		// decompress frames
		int low;
		// If the decoder already holds frameLow, its slice is written from the current output and
		// the loop starts one frame later. If the decoder is one frame behind, it continues
		// without a reset. Otherwise it resets and decodes the frames before frameLow only to
		// rebuild its history.
		if (requiredFrameLow == lzxState.getCurrentFrame()) {
			low = 1;
			final int sz= requiredFrameLow != requiredFrameHigh ? (int)(resetTable.resetIntervalBytes - frameOffset) : frameEndOffset - frameOffset;
			os.write(lzxState.getOutput(), frameOffset, sz);
		} else if (requiredFrameLow == lzxState.getCurrentFrame() + 1) {
			low = 0;
		} else {
			low = 0;
			lzxState.resetFrame(resetOffset);
			int frame = resetOffset;
			while (frame < requiredFrameLow) {
				loadBlock(frame);
				if (!lzxState.decompressFrame(frame, blockBuffer, (int)(resetTable.resetIntervalBytes))) {
					return false;
				}
				frame ++;
			} // while
		}

		for (int i = requiredFrameLow + low; i <= requiredFrameHigh; i++) {
			// A frame number that is a multiple of resetBlocks starts a new reset interval, so the
			// decoder is reset before that frame is decompressed.
			if (i % blockDecoder.resetBlocks == 0) {
				lzxState.resetFrame(i);
			}
			loadBlock(i);
			if (!lzxState.decompressFrame(i, blockBuffer, (int)resetTable.resetIntervalBytes)) {
				return false;
			}
			if (i == requiredFrameLow) {
				final int sz = (requiredFrameLow == requiredFrameHigh) ? frameEndOffset - frameOffset : (int)(resetTable.resetIntervalBytes - frameOffset);
				os.write(lzxState.getOutput(), frameOffset, sz);
			} else if (i == requiredFrameHigh) {
				// When the entry ends exactly on a frame boundary, frameEndOffset is 0 and this
				// write is empty.
				os.write(lzxState.getOutput(), 0, frameEndOffset);
			} else {
				/* Copy the whole frame */
				os.write(lzxState.getOutput(), 0, lzxState.getOutput().length);
			}
		}
		os.flush();
		return true;
	}

	/* Writes a chunk of HTML, inserting a new line after '>' while inQuotes is set;
	   returns whether the chunk ends with '>'. */
	protected boolean writeHtmlChunk(OutputStream os, byte[] data, int start, int length, boolean add) throws IOException {
		// add is true when the previous chunk ended with '>'. Inside quotes, a '\n' may then be
		// written first, depending on the bytes at the start of this chunk.
		if (add && inQuotes) {
			if (data[start + 1] != 0x0D && data[start + 1] != 0x0A) {
				os.write('\n');
			}
		}
		// maxStart is the index of the last byte. The scan stops early so that data[i + 1] never
		// reads past the chunk.
		final int maxStart = start + length - 1;

		int i, p = start;
		for (i = start; i < maxStart - 1; i++) {
			final byte b = data[i];
			if (b == '\"') {
				inQuotes = !inQuotes;
			} else if (inQuotes) {
				if (b == '>') {
					if (data[i + 1] != 0x0D && data[i + 1] != 0x0A) {
						/* The byte after '>' is not a new line, so insert it */
						os.write(data, p, i - p + 1);
						p = i + 1;
						os.write('\n');
					}
				}
			}
		}
		// Writes whatever follows the last inserted newline, or the whole chunk if none was
		// inserted.
		if (p <= maxStart) {
			os.write(data, p, maxStart - p + 1);
		}

		if (data[maxStart] == '\"') {
			inQuotes = !inQuotes;
		}
		// The caller passes this result back as add for the next chunk.
		if (data[maxStart] != '>') {
			return false;
		}

		return true;
	}

	/**
	 * Uses the same frame selection as writeEntryData, but compressed output goes through
	 * writeHtmlChunk. Section 0 data is copied unchanged.
	 */
	public boolean writeHtmlEntry(OutputStream os, ChmEntry entry) throws IOException {
  
		inQuotes = true;

		if (entry.section == 0) {
			// Fast read section 0
			byte[] data = new byte[entry.length];
			file.seek(header.fileSize + entry.offset);
			file.read(data, 0, entry.length);
			os.write(data);
			os.flush();
			return true;
		}

		final int requiredFrameLow = (int)(entry.offset / resetTable.resetIntervalBytes); // frame offset of entry
		final int requiredFrameHigh = (int)((entry.offset + entry.length) / resetTable.resetIntervalBytes); // end frame offset of entry
		final int frameOffset = (int)(entry.offset % resetTable.resetIntervalBytes); // offset within frame of entry
		final int frameEndOffset = (int)((entry.offset + entry.length) % resetTable.resetIntervalBytes); // offset within endframe of entry
		final int resetOffset = requiredFrameLow - (requiredFrameLow % blockDecoder.resetBlocks);
		boolean add = false;
		int low;

		if (requiredFrameLow == lzxState.getCurrentFrame()) {
			final int sz = requiredFrameLow != requiredFrameHigh ? (int)(resetTable.resetIntervalBytes - frameOffset) : (frameEndOffset - frameOffset);
			low = 1;
			add = writeHtmlChunk(os, lzxState.getOutput(), frameOffset, sz, add);
		} else if (requiredFrameLow == lzxState.getCurrentFrame() + 1) {
			low = 0;
		} else {
			low = 0;
			lzxState.resetFrame(resetOffset);
			int frame = resetOffset;
			while (frame < requiredFrameLow) {
				loadBlock(frame);
				if (!lzxState.decompressFrame(frame, blockBuffer, (int)resetTable.resetIntervalBytes)) {
					return false;
				}
				frame ++;
			} // while
		}
		/* Decompress needed frames. */
		for (int i = requiredFrameLow + low; i <= requiredFrameHigh; i++) {
			if (i % blockDecoder.resetBlocks == 0) {
				lzxState.resetFrame(i);
			}
			loadBlock(i);
			if (!lzxState.decompressFrame(i, blockBuffer, (int)resetTable.resetIntervalBytes)) {
				return false;
			}
			if (i == requiredFrameLow) {
				final int sz = (requiredFrameLow == requiredFrameHigh) ? frameEndOffset - frameOffset : (int)(resetTable.resetIntervalBytes - frameOffset);
				add = writeHtmlChunk(os, lzxState.getOutput(), frameOffset, sz, add);
			} else if (i == requiredFrameHigh) {
				// A zero frameEndOffset is skipped because writeHtmlChunk reads the byte at start
				// + length - 1, which would be index -1.
				if (frameEndOffset > 0) {
					add = writeHtmlChunk(os, lzxState.getOutput(), 0, frameEndOffset, add);
				}
			} else {
				add = writeHtmlChunk(os, lzxState.getOutput(), 0, lzxState.getOutput().length, add);
			}

		} // for

		os.flush();
		return true;
	}

	/**
	 * Returns one array per frame touched, in frame order, and null on a decoder failure or an I/O
	 * error. Section 0 entries come back as a single array.
	 */
	protected byte[][] readEntryBlocks(ChmEntry entry) {
		if (entry.section == 0) {
			// Fast read section 0.
			byte[][] data = new byte[1][];
			data[0] = new byte[entry.length];
			try {
				file.seek(header.fileSize + entry.offset);
				file.read(data[0], 0, entry.length);
				return data;
			} catch (IOException ioe) {
				ErrorLogger.getInstance().set(1, "Chm", "getObject", ioe.getLocalizedMessage());
				return null;
			}
		}

		final int requiredFrameLow = (int)(entry.offset / resetTable.resetIntervalBytes); // frame offset of entry
		final int requiredFrameHigh = (int)((entry.offset + entry.length) / resetTable.resetIntervalBytes); // end frame offset of entry
		int entryOffset = (int)(entry.offset % resetTable.resetIntervalBytes); // offset within frame of entry
		final int sourceOffset = (int)((entry.offset + entry.length) % resetTable.resetIntervalBytes); // offset within endframe of entry
		int resetOffset = requiredFrameLow - (requiredFrameLow % blockDecoder.resetBlocks);

		// decompress frames
		byte[][] all = new byte[requiredFrameHigh - requiredFrameLow + 1][];
		int low, obi;
		if (requiredFrameLow == lzxState.getCurrentFrame()) {
			// obi is -frameLow, so frame i lands in slot i - frameLow; frames 7 to 9 fill slots 0
			// to 2.
			obi = 0 - requiredFrameLow; low = 1;
			final int sz = requiredFrameLow != requiredFrameHigh ? (int)(resetTable.resetIntervalBytes - entryOffset) : (sourceOffset - entryOffset);
			all[0] = new byte[sz];
			System.arraycopy(lzxState.output, entryOffset, all[0], 0 , sz);
		} else if (requiredFrameLow == lzxState.getCurrentFrame() + 1) {
			obi = 0 - requiredFrameLow; low = 0;
		} else {
			obi = 0 - requiredFrameLow; low = 0;
			lzxState.resetFrame(resetOffset);
			int frame = resetOffset;
			while (frame < requiredFrameLow) {
				byte[] prev = lzxState.output;
				loadBlock(frame);
				if (!lzxState.decompressFrame(frame, blockBuffer, (int)resetTable.resetIntervalBytes)) {
					return null;
				}
				frame ++;
			} // while
		}
		for (int i = requiredFrameLow + low; i <= requiredFrameHigh; i ++) {
			if (i % blockDecoder.resetBlocks == 0) {
				lzxState.resetFrame(i);
			}
			final byte[] prev = lzxState.output;
			loadBlock(i);
			if (!lzxState.decompressFrame(i, blockBuffer, (int)resetTable.resetIntervalBytes)) {
				return null;
			}
			if (i == requiredFrameLow) {
				final int sz = (requiredFrameLow == requiredFrameHigh) ? sourceOffset - entryOffset : (int)(resetTable.resetIntervalBytes - entryOffset);
				all[i + obi] = new byte[sz];
				System.arraycopy(lzxState.output, entryOffset, all[i + obi], 0 , sz);
			} else if (i == requiredFrameHigh) {
				// When the entry ends on a frame boundary, the last slot is a zero-length array.
				all[i + obi] = new byte[sourceOffset];
				System.arraycopy(lzxState.output, 0, all[i + obi], 0 , sourceOffset);
			} else {
				/* Copy the whole frame */
				all[i + obi] = lzxState.output;
			}
		}
		return all;
	}

	/**
	 * The compressed length of a frame is the gap to the next reset-table offset; the last frame
	 * runs to the end of the content entry.
	 */
	protected void loadBlock(int block) {
		long readLen;
		if (block < resetTable.resetTable.length - 1) {
			readLen = (resetTable.resetTable[block + 1] - resetTable.resetTable[block]);
		} else {
			readLen = (contentEntry.length - resetTable.resetTable[block]);
		}

		if (blockBuffer == null || blockBuffer.length < readLen) {
			blockBuffer = new byte[(int)readLen];
		}

		try {
			file.seek(header.fileSize + contentEntry.offset + resetTable.resetTable[block]);
			int len = file.read(blockBuffer, 0, (int)readLen);
			// Zeroes the buffer past the bytes read, clearing stale bytes left by a larger earlier
			// frame. Example: a 5000-byte buffer with a 3000-byte read gets bytes 3000 to 4999 set
			// to 0.
			if (len > 0 && len < blockBuffer.length) {
				Arrays.fill(blockBuffer, len, blockBuffer.length, (byte) 0);
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Every HTML entry with a non-empty file name becomes a non-directory item, whatever its
	 * depth.
	 */
	public int listTopLevel(ArrayList<ChapterItem> items) {
		items.clear();

		for (int i = 0; i < dirEntries.size() && !cancelled; i++) {
			ChmEntry fp = dirEntries.get(i);
			if (fp == null || fp.path == null) continue;
			int p = fp.path.lastIndexOf('/');
			String name = fp.getFileName();
			if (null != name && name.length() > 0) {
				ChmListItem item = new ChmListItem(name, fp.path, false);
				items.add(item);
			}
		}

		return items.size();
	}

	/**
	 * Example: "images" becomes "images/", the parent item is added, then the path becomes
	 * "/images/". Entry "/images/pic.gif" is listed as "pic.gif", and "/images/sub/" is listed as
	 * "sub".
	 */
	public int listChildren(ArrayList<ChapterItem> itemArr, String path) {
		itemArr.clear();
		if (path != null) {
			int rootLen = path.length();
			if (rootLen > 0 && path.charAt(rootLen - 1) != '/') {
				path += "/";
				rootLen ++;
			}
			// The root test runs before the leading '/' is added, so only an exact "/" or
			// "/"-ending root path skips the parent item.
			if (!path.equals("/")) {
				// Add parent dir
				itemArr.add(ChmListItem.PARENT_ITEM);
			}
			if (path.length() > 0 && path.charAt(0) != '/') {
				path = "/" + path;
				rootLen ++;
			}
			for (int i = 0; i < fileEntries.size() && !cancelled; i++) {
				ChmEntry fe = fileEntries.get(i);
				if (fe == null || fe.path == null) continue;
				int p = fe.path.indexOf(path);
				// Accepts a match at the start of the entry path, or one character in when that
				// character is '/'.
				if (p >= 0 && p <= 1) { // == 0 || == 1
					if (p == 1 && fe.path.charAt(0) != '/') {
						continue;
					}
					String name = fe.path.substring(p + rootLen);
					name.trim();
					int len = name.length();
					if (len < 1 || (!fe.isFolder() && fe.isSpecial())) {
						continue;
					}
					int first = name.indexOf('/');
					int last = name.lastIndexOf('/');
					// Only names with at most one '/' are listed. A trailing slash is cut off, so
					// "sub/" shows as "sub".
					if (first == last) {
						if (-1 != last) {
							if (last < (name.length() - 1)) {
								name = name.substring(last);
							} else {
								name = name.substring(0, last);
							}
						}
						if (name.length() > 0) {
							ChmListItem ebookItem = new ChmListItem(name, fe.path, fe.isFolder());
							itemArr.add(ebookItem);
						}
					}
				}
			}
			// HTML entries under the path are appended after the file entries, named by file name.
			for (int i = 0; i < dirEntries.size() && !cancelled; i++) {
				ChmEntry fe = dirEntries.get(i);
				if (fe == null || fe.path == null) continue;
				int p = fe.path.indexOf(path);
				if (p >= 0 && p <= 1) {
					if (p == 1 && fe.path.charAt(0) != '/') {
						continue;
					}
					if (fe.isHtml()) {
						ChmListItem ebookItem = new ChmListItem(fe.getFileName(), fe.path, false);
						itemArr.add(ebookItem);
					}
				}
			}
		}
		return itemArr.size();
	}

	/**
	 * Names the cache directory after the MD5 digest of filePath. Each byte is formatted with %x
	 * without padding, so a byte takes one or two hex digits. Returns an empty name when filePath
	 * is null or MD5 is unavailable.
	 */
	protected String computeCacheDirName() {
		if (filePath != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(filePath.getBytes());
				byte[] aMessageDigest = md.digest();
				StringBuilder aStringBuilder = new StringBuilder(aMessageDigest.length * 2);
				for (int i = 0; i < aMessageDigest.length; i++) {
					aStringBuilder.append(String.format("%x", aMessageDigest[i]));
				}
				return aStringBuilder.toString();
			} catch (NoSuchAlgorithmException e) {
			}
		}
		return new String("");
	}

	public String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Adds '/' only when path lacks one; cacheDir "/tmp/abc" with "a.htm" gives "/tmp/abc/a.htm".
	 */
	public String resolvePath(String path) {
		if (path == null || path.length() <= 0 || path.charAt(0) == '/') {
			return cacheDir + path;
		} else {
			return cacheDir + "/" + path;
		}
	}

	public int getCacheDirLength() {
		return cacheDir.length();
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. The separator suffix keeps
	 * "/tmp/abc2" from passing for base "/tmp/abc".
	 */
	private boolean isInCacheDir(String path) throws IOException {
		String base = new File(cacheDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public boolean hasHomePage() {
		return homePage != null;
	}
	
	public ChmEntry getHomePage() {
		return homePage;
	}

	/**
	 * homePage must be non-null here.
	 */
	public String getHomePagePath() {
		return cacheDir + "/" + homePage.path;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	/**
	 * Returns the header's encoding, not the encoding field, which holds the title.
	 */
	public String getEncoding() {
		return header.encoding;
	}
	
	/**
	 * Falls back to the first non-empty dirEntries path other than "/", trimmed, and returns null
	 * when none exists.
	 */
	public String getTitle() {
		String title = this.encoding;
		if (title != null) {
			return title;
		}
		for (int i = 0; i < dirEntries.size(); i++) {
			ChmEntry fe = dirEntries.get(i);
			String path = fe.path;
			if (path != null && path.length() > 0) {
				path = path.trim();
				if (path.length() > 0 && !path.equals("/")) {
					return path;
				}
			}
		}
		return null;
	}
	
	// Reads the record with code 2 from the /#SYSTEM file.
	private String readSystemTitle() throws IOException {
		for (int i = 0, size = fileEntries.size(); i < size; i++) {
			ChmEntry fp = fileEntries.get(i);
			if (fp.path.equals("/#SYSTEM")) {
				// The bytes are read directly at the entry offset, as for section 0, without
				// decompression.
				file.seek(header.fileSize + fp.offset);
				int leftLen = fp.length;
				byte[] tempBuffer = new byte[fp.length];
				file.read(tempBuffer);
				
				int off = 0;
				// Each record is a little-endian code, a little-endian size, then size bytes. For
				// example, 02 00 05 00 followed by five bytes yields a five-byte string decoded
				// with the header encoding.
				while (leftLen > 0) {
					int code = ByteOrderUtils.readUInt16LE(tempBuffer, off); off += 2;
					int size2 = ByteOrderUtils.readUInt16LE(tempBuffer, off); off += 2;
					
					if (code == 2 && size2 < 1024 && size2 > 0) {
						return new String(tempBuffer, off, size2, getEncoding()).trim();
					}
					
					off += size2;
					leftLen -= size2 + 4;
				}
			}
		}

		return null;
	}
}
