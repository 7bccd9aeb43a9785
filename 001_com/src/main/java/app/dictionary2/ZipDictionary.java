/*
 * Opens a zipped dictionary and reads its index and entries straight from the archive. The
 * constructor derives a base path and calls loadZipIndex, which fills the type, key offsets, keys
 * and optional alias tables. loadFullIndex or loadSimpleIndex later fill the offsets, content and
 * words that readDefinition in SearchEngineBase reads. run extracts the archive into the base path
 * and removes the archive and that directory if extraction fails, while the entry readers return
 * null instead of throwing and the loaders turn that null into failure codes.
 */
package app.dictionary2;

import android.util.Log;

import util.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class ZipDictionary extends Dictionary implements Runnable {
	private File dictFile;
	private ZipFile zipFile;
	private String dictPath;

	public ZipDictionary(String path) {
		// Drops the last four characters and adds a separator, so '/d/en.zip' gives the base path
		// '/d/en/'.
		super(path.substring(0, path.length() - 4) + File.separator);
		this.dictPath = path;
		this.dictFile = new File(dictPath);
		this.loadZipIndex();
	}
	
    /**
     * Returns false when the archive is missing or any exception occurs, and deletes the archive
     * in the exception case. Entries whose canonical path is not under destPath are skipped, and
     * files that already exist are not overwritten.
     */
    private static boolean unzipFile(String filePath, String destPath) {
    	File fileZip = new File(filePath);
    	if (!fileZip.exists()) return false;
    	try
    	{
    	FileInputStream fStream = new FileInputStream(filePath);
    	ZipInputStream zStream = new ZipInputStream(new BufferedInputStream(fStream));
    	Log.v("zip","start:UnZipFile=" + filePath);
    	do {
    		ZipEntry zEntry = zStream.getNextEntry();
    		if (zEntry == null) break;
    		int len;
    		final int BUFF_SIZE = 4096;
    		byte[] buff = new byte[BUFF_SIZE];
    		String sDestPath = destPath + zEntry.getName();
    		File fDestPath = new File(sDestPath);
    		String sDestDirCanonical = new File(destPath).getCanonicalPath() + File.separator;
    		if (!fDestPath.getCanonicalPath().startsWith(sDestDirCanonical)) {
    			Log.v("zip","skip entry outside destination:" + zEntry.getName());
    			continue;
    		}
    		if (!fDestPath.exists()) {
    			File fDestDir = new File(destPath);
    			if (!fDestDir.exists()) fDestDir.mkdirs();
    			FileOutputStream fos = new FileOutputStream(fDestPath);
    			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFF_SIZE);
    			while ((len = zStream.read(buff, 0, BUFF_SIZE)) != -1) {
    				bos.write(buff, 0, len);
    			}
    			bos.flush();
    			bos.close();
    		}
    	} while(true);
    	zStream.close();
    	Log.v("zip","end:UnZipFile=" + filePath);
    	return true;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		Log.v("zip","Error:UnZipFile");
    		fileZip.delete();
    		return false;
    	}  	
    }

	/**
	 * Paths must begin with the base path, which is cut off to form the entry name. Returns the
	 * entry's bytes, or null if the archive file is gone, the recorded size is zero or unknown, or
	 * anything throws.
	 */
	private byte[] readEntryBytes(String path) {
		try {
			if (this.dictFile == null || !this.dictFile.exists()) {
				return null;
			}

			ZipEntry zipEntry = this.zipFile.getEntry(path.substring(this.
				getBasePath().length()));
			InputStream inStream = this.zipFile.getInputStream(zipEntry);

            // The recorded size sets the buffer, and readFully fills all of it or throws.
            int offindLen = (int)zipEntry.getSize();
            if (offindLen > 0) {
            	Log.d("zip", " 1 path=" + path);
                byte[] zipData = new byte[offindLen];
                new java.io.DataInputStream(inStream).readFully(zipData);
                // close the stream
                inStream.close();
                return zipData;
            }
		}
		catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Works like readEntryBytes but decodes with the charset 'unicode', Java's alias for UTF-16,
	 * which honours a byte order mark.
	 */
	private String readEntryText(String path) {
		try {
			Log.d("zip", "path=" + path);
			if (this.dictFile == null || !this.dictFile.exists()) {
				return null;
			}

			ZipEntry zipEntry = this.zipFile.getEntry(path.substring(this.
				getBasePath().length()));
			InputStream inStream = this.zipFile.getInputStream(zipEntry);

            int offindLen = (int)zipEntry.getSize();
            if (offindLen > 0) {
            	Log.d("zip", " 1 path=" + path);
                byte[] zipData = new byte[offindLen];
                new java.io.DataInputStream(inStream).readFully(zipData);

                // close the stream
                inStream.close();
                Log.d("zip", " end path=" + path);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BufferedOutputStream buffStream = new BufferedOutputStream(outputStream);
                buffStream.write(zipData);
                buffStream.flush();

                return outputStream.toString("unicode");
            }
		}
		catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Uses the same decoding as readEntryText and returns the char array that readDefinition
	 * slices.
	 */
	private char[] readEntryChars(String path) {
		try {
			if (this.dictFile == null || !this.dictFile.exists()) {
				return null;
			}

			Log.d("zip", "path=" + path);
			ZipEntry zipEntry = this.zipFile.getEntry(path.substring(this.
				getBasePath().length()));
			InputStream inStream = this.zipFile.getInputStream(zipEntry);

            int offindLen = (int)zipEntry.getSize();
            if (offindLen > 0) {
            	Log.d("zip", " 1 path=" + path);
                byte[] zipData = new byte[offindLen];
                new java.io.DataInputStream(inStream).readFully(zipData);

                // close the stream
                inStream.close();
                Log.d("zip", " end path=" + path);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BufferedOutputStream buffStream = new BufferedOutputStream(outputStream);
                buffStream.write(zipData);
                buffStream.flush();
                return outputStream.toString("unicode").toCharArray();
            }
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns 1 once info, words and offsets are read, -1 if the file is missing, 0 if it is not a
	 * valid zip or anything throws, and -2 if any of the three entries is unreadable. The file is
	 * deleted in the invalid-zip and unreadable-entry cases.
	 */
	private int loadZipIndex() {
		try {
			if(!this.dictFile.exists())
			{
				this.setLoaded(false);
				 return -1;
			 }    
			
			try
			{
			this.zipFile = new ZipFile(this.dictFile);
			}
			catch(ZipException e)
			{
		    	 this.dictFile.delete();
				 this.setLoaded(false);
				Log.v("wmh","加载词库失败,删除词库");
				return 0;		
			}
	
			byte[] info     = this.readEntryBytes(this.getInfoPath());
			String words    = this.readEntryText(this.getWordsPath());
			byte[] offind   = this.readEntryBytes(this.getOffsetsPath());
			Log.v("wmh","ZipDicInfo:Init zipFilePath=" + this.dictPath );

			if (info != null && words != null && offind != null)
			{
				int numWords = 0;
				// SearchEngine searches this dictionary only for words whose getWordType equals
				// this type.
				this.setType(ByteUtils.readValue(info, info.length, 0, 2));
				// Each key offset takes four bytes, so a 40-byte entry gives ten offsets and a
				// trailing partial group is ignored.
				this.keyOffsets = new int[offind.length / 4];
	
				for(numWords = 0; numWords < offind.length / 4; ++numWords) {
					this.keyOffsets[numWords] = ByteUtils.readInt(offind, numWords << 2, 4);
				}

				// Comma-separated keys; findWordIndex searches this array.
				this.keys = words.split(",");
				this.setLoaded(true);
	
				String aliasWords    = this.readEntryText(this.getAliasWordsPath());
				
				// Alias support counts as loaded only when both the alias words and the alias
				// offsets are present; aliasKeys stay set even if the offsets are missing.
				if (aliasWords != null)
				{
					this.setAliasLoaded(true);
					this.aliasKeys = aliasWords.split(",");					
					byte[] aliasOffind   = this.readEntryBytes(this.getAliasOffsetsPath());
					if (aliasOffind != null) 
					{
						this.setAliasLoaded(true);
						this.aliasOffsets = new int[aliasOffind.length / 4];
						for(numWords = 0; numWords < aliasOffind.length / 4; ++numWords) {
							this.aliasOffsets[numWords] = ByteUtils.readInt(aliasOffind, numWords << 2, 4);
						}
					}	
					else
					{
						this.setAliasLoaded(false);	
					}
				}	
				else
				{
					this.setAliasLoaded(false);
				}
				
			}
			else
			{
				this.setLoaded(false);
				if(this.dictFile.exists())
					this.dictFile.delete();
				return -2;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			this.setLoaded(false);
			return 0;
		}		

		return 1;
	}

	/**
	 * On failed extraction, deletes the archive and hands DictCleaner the directory named by the
	 * absolute archive path without its last four characters.
	 */
	@Override
	public final void run() {
		try {	
			if (false == ZipDictionary.unzipFile(this.dictPath, this.getBasePath()))
			{
				dictFile.delete();
				String ssDir = dictFile.getAbsolutePath();
				ssDir = ssDir.substring(0, ssDir.length() - 4);
				DictCleaner cleaner = new DictCleaner(new File(ssDir));
				cleaner.clean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 after filling offsets, content and words from the full entries, or -6 if
	 * numberToLoad is negative or an entry is unreadable. Fields read before a failure keep their
	 * new values.
	 */
	@Override
	public final int loadFullIndex(int numberToLoad) {
		if (numberToLoad < 0) {
			this.setIndexLoaded(false);
			return -6;
		} else {
			int count = 0;
			byte[] offind = this.readEntryBytes(this.getFullOffsetsPath());
			if(offind==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			// Each offset here takes two bytes, so a 20-byte entry gives ten; readDefinition
			// halves each one to index content.
			this.offsets = new Integer[offind.length / 2];
			

			for(count = 0; count < offind.length / 2; ++count) {
				this.offsets[count] = ByteUtils.readInteger(offind, count << 1, 2);
			}

			this.content = this.readEntryChars(this.getFullContentPath());
			if(this.content==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			String word = this.readEntryText(this.getFullWordsPath());
			if(word==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			// readDefinition binary-searches these comma-separated words with String.compareTo, so
			// they must be sorted in that order.
			this.words = word.split(",");
			
			this.setIndexLoaded(true);
			return 0;
		}
	}

	/**
	 * Follows the same steps as loadFullIndex but reads the simple entries instead.
	 */
	@Override
	protected final int loadSimpleIndex(int numberToLoad) {
		if (numberToLoad < 0) {
			this.setIndexLoaded(false);
			return -6;
		} else {
			int count = 0;
			byte[] offind = this.readEntryBytes(this.getSimpleOffsetsPath());
			if(offind==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			this.offsets = new Integer[offind.length / 2];
			

			for(count = 0; count < offind.length / 2; ++count) {
				this.offsets[count] = ByteUtils.readInteger(offind, count << 1, 2);
			}

			this.content = this.readEntryChars(this.getSimpleContentPath());
			if(this.content==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			String word = this.readEntryText(this.getSimpleWordsPath());
			if(word==null)
			{
				this.setIndexLoaded(false);
				return -6;
			}
			this.words = word.split(",");
			
			this.setIndexLoaded(true);
			return 0;
		}
	}
}
