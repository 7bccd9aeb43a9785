/*
 * Builds analytics events for the reading page's catalog, bookmark and notes panel. Each method
 * fills an EventMapData with the same page type, page name and the book id as page key, then sends
 * it as a click or a show event.
 */
package app.reader.helper;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读页笔记相关埋点
 */

public class ReadNoteEventLogger {

	/**
	 * 阅读页目录情况点击事件
	 *
	 * @param bookId
	 */
	public static void logCatalogClick(String bookId) {
		EventMapData data = new EventMapData();
		data.page_type = "read_note";
		data.page_name = "阅读页目录想法";
		data.page_key = bookId;
		data.cli_res_type = "down";
		data.block_type = "catalog";
		data.block_name = "目录";
		// Sent as a click event with result type "down", unlike logShowEvent, which sends a show
		// event.
		Util.clickEvent(data);
	}

	/**
	 * 打开目录页事件
	 *
	 * @param bookId
	 * @param flag   打开0=书签，1=想法，其他=目录
	 */
	public static void logShowEvent(String bookId, int flag) {
		String blockType;
		String blockName;
		// Flag 0 maps to the bookmark block and 1 to the notes block; any other value, negative
		// ones included, falls through to catalog.
		if (flag == 0) {
			blockType = "mark";
			blockName = "书签";
		} else if (flag == 1) {
			blockType = "note";
			blockName = "想法";
		} else {
			blockType = "catalog";
			blockName = "目录";
		}
		EventMapData data = new EventMapData();
		data.page_type = "read_note";
		data.page_name = "阅读页目录想法";
		data.page_key = bookId;
		data.cli_res_type = "show";
		data.block_type = blockType;
		data.block_name = blockName;
		Util.showEvent(data);
	}

}
