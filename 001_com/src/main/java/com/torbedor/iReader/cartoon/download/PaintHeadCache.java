/*
 * Process-wide singleton mapping each cartoon id to an insertion-ordered map from paint id to a
 * head string, persisted per user in a text file. putPage keeps the first non-empty value for each
 * paint. saveToFile writes one "id###value" line per entry, and loadFromFile reads them back,
 * skipping paints whose file already exists. The disk is touched only by saveToFile, flush, clear
 * and loadFromFile; the other methods work on memory alone.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaintHeadCache {
	
	// <cartoonId,<paintId,head>>
	private ConcurrentHashMap<String, LinkedHashMap<Integer, String>> entries = new ConcurrentHashMap<String, LinkedHashMap<Integer, String>>();
	
	/**
	 * Used by String.split as a regex; "###" contains no special characters, so it matches
	 * literally.
	 */
	private static final String SEPARATOR = "###"; 
	private PaintHeadCache() {
		
	}
	private static PaintHeadCache instance;
	public static PaintHeadCache getInstance(){
		if(instance == null){
			synchronized (PaintHeadCache.class) {
				if(instance == null){
					instance =  new PaintHeadCache();
				}
			}
		}
		return instance;
	}
	
	public void load(String cartoonId){
		loadFromFile(cartoonId);
	}
	
	/**
	 * Drops the in-memory entries, and the following save deletes the file because no pages
	 * remain.
	 */
	public void clear(String cartoonId){
		entries.remove(cartoonId);
		saveToFile(cartoonId);
	}
	
	/**
	 * Removal stays in memory until the next save.
	 */
	public void removePage(String cartoonId , int paintId){
		LinkedHashMap<Integer, String> pages = null;
		if(entries.containsKey(cartoonId)){
			pages = entries.get(cartoonId);
		}
		if(pages != null){
			pages.remove(paintId);
		}
	}
	public void putPage(String cartoonId , int paintId , String head){
		// Empty values are ignored, so every saved line has a value after the separator.
		if(StringUtil.isEmpty(head)){
			return ;
		}
		LinkedHashMap<Integer, String> pages = null;
		if(!entries.containsKey(cartoonId)){
			pages = new LinkedHashMap<Integer, String>();
			entries.put(cartoonId, pages);
		}else{
			pages = entries.get(cartoonId);
		}
		// An existing entry is kept; later puts for the same paint do not overwrite it.
		if(!pages.containsKey(paintId)){
			pages.put(paintId, head);
		}
	}
	
	public void flush(String cartoonId){
		saveToFile(cartoonId);
	}
	public String getPage(String cartoonId, int paintId){
		
		if(entries.containsKey(cartoonId)){
			return entries.get(cartoonId).get(paintId);
		}
		// An unknown cartoon yields "", while a known cartoon with an unknown paint yields null
		// from the map.
		return "";
	}
	
	public LinkedHashMap<Integer, String> getPages(String cartoonId){
		// Returns the live map, or null when the cartoon has no entries.
		return entries.get(cartoonId);
	}
	
	public void saveToFile(String cartoonId){
		String headDir = PATH.getPaintHeadURLDir();
		// The file name combines the cartoon id with the current account's user name, so each user
		// gets a separate file.
		String path = headDir + "icu_" + cartoonId + "_" + Account.getInstance().getUserName();
		if(!FILE.isDirExist(headDir)){
			FILE.createDir(headDir);
		}
		LinkedHashMap<Integer, String> pages = entries.get(cartoonId);
		// A missing or empty page map deletes the file instead of writing an empty one.
		if(pages != null && pages.size() > 0){
			File file = new File(path);
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new FileWriter(file));
				file.createNewFile();
				for (Map.Entry<Integer, String> entryInfo : pages.entrySet()) {
					String value = entryInfo.getKey() + SEPARATOR + entryInfo.getValue();
					out.write(value);
					out.newLine();
				}
			} catch (IOException e) {
				
			}finally{
				FILE.close(out);
			}
		}else{
			FILE.delete(path);
		}
	}
	
	public void loadFromFile(String cartoonId){
		String path = PATH.getPaintHeadURLDir() + "icu_" + cartoonId + "_" + Account.getInstance().getUserName();
		BufferedReader reader = null;
		try {
			// A missing file raises FileNotFoundException, an IOException caught below, which
			// leaves the cache unchanged.
			reader = new BufferedReader(
					new FileReader(path));
			String line;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				if (StringUtil.isEmpty(line)) {
					continue;
				}
				// Only lines that split into exactly two parts are used; for example "12###/a/b"
				// gives paint 12 with value "/a/b".
				String[] split = line.split(SEPARATOR);
				if (split.length == 2) {
					int paintId = Integer.parseInt(split[0]);
					String head = split[1];
					String paintPath = PATH.getPaintPath(cartoonId, String.valueOf(paintId));
					// Paints already present on disk are not reloaded into the cache.
					if(FILE.isExist(paintPath)){
						continue;
					}
					putPage(cartoonId, paintId, head);
				}
			}
		} catch (IOException e) {
			
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
