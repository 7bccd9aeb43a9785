/*
 * Decides which files a directory listing keeps by matching each file's extension against a fixed
 * set, with directories passed or rejected as a group. Each accept call also records the file it
 * examined and whether it is hidden in public fields. Lookups upper-case the queried extension, so
 * only upper-case entries in the set can ever match. Static lists of book, document and image
 * extensions are provided, and audio and font extensions come as lazily built maps from extension
 * to a numeric code.
 */
package app.browser;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class ExtensionFilter implements FilenameFilter {
    /**
     * Entries are stored exactly as given, while containsExtension upper-cases its argument, so a
     * lower-case entry such as "txt" never matches.
     */
    private HashSet<String> extensions        = new HashSet<String>();
    private boolean         includeDirectory  = false;
    /**
     * Overwritten on every accept call, so they describe the last file examined, whether or not it
     * was accepted.
     */
    public File								lastFile;
    public boolean							hidden;
    
    final static public String[] bookTypes = {"EBK", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB"};

    final static public String[] documentTypes = {
        "EBK2", "EBK3", "TXT", "EPUB", "CHM", "UMD", "PDF", "OPUB",
        "DOC", "DOCX", "WPS", "XLS", "XLSX", "ET", "PPT", "PPTX", "DPS",
        "MOBI", "ZYEPUB", "HWN"
    };

    final static public String[] imageTypes = {"JPG", "JPEG", "PNG", "BMP"};

    private static HashMap<String, Integer> audioTypes;
    private static HashMap<String, Integer> fontTypes;
    /**
     * A null array leaves the set empty, so no file passes and only directories can, when
     * includeDirectory is true.
     */
    public ExtensionFilter(String[] exts, boolean includeDirectory) {
        this.includeDirectory = includeDirectory;
        if (exts != null) {
            extensions.addAll(Arrays.asList(exts));
        }
    }

    public boolean containsExtension(String ext) {
        return extensions.contains(ext.toUpperCase());
    }
    
	@Override
	public boolean accept(File dir, String name) {
		// This runs before the directory check, so lastFile and hidden are updated for directories
		// too.
		lastFile=new File(dir + File.separator + name);
		hidden=lastFile.isHidden();
		if (lastFile.isDirectory()) {
			return includeDirectory;
        }
        int dot = name.lastIndexOf('.');
        String ext = "";
        if (dot != -1) {
            // For "book.epub" dot is 4, pre-incremented to 5, giving "epub", which becomes "EPUB"
            // in the lookup; "notes." gives an empty extension, which fails unless the set
            // contains "".
            ext = name.subSequence(++dot, name.length()).toString();
        } else {//没有后缀名的不能添加
            return false;
        }
		return containsExtension(ext);
	}
	
    /**
     * Built on the first call and the same map is returned on every later call; codes run from 100
     * to 116 in insertion order.
     */
    public static HashMap<String, Integer> getAudioTypes() {
        if (audioTypes == null) {
            audioTypes = new HashMap<String, Integer>();
            audioTypes.put("MP3", 100);
            audioTypes.put("M4A", 101);
            audioTypes.put("WAV", 102);
            audioTypes.put("AAC", 103);
            audioTypes.put("FLAC", 104);
            audioTypes.put("MP2", 105);
            audioTypes.put("ARM", 106);
            audioTypes.put("AWB", 107);
            audioTypes.put("WMA", 108);
            audioTypes.put("OGG", 109);
            audioTypes.put("MKA", 110);
            audioTypes.put("MID", 111);
            audioTypes.put("SMF", 112);
            audioTypes.put("IMY", 113);
            audioTypes.put("AC3", 114);
            audioTypes.put("AIFF", 115);
            audioTypes.put("RA", 116);
        }
        return audioTypes;
    }

    /**
     * Same lazy pattern as the audio map, with codes 200 to 202.
     */
    public static HashMap<String, Integer> getFontTypes() {
        if (fontTypes == null) {
            fontTypes = new HashMap<String, Integer>();
            fontTypes.put("OTF", 200);
            fontTypes.put("TTF", 201);
            fontTypes.put("TTC", 202);
        }
        return fontTypes;
    }
}
