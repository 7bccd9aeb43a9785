/*
 * Keeps an ordered, synchronized record of bookshelf class names that have the book type, and
 * notifies ObserverManager of the count whenever putClass runs. It also loads and saves the user's
 * class list as a JSON array string held in ConfigMgr's general config, separately from the
 * in-memory map.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.item.BookTagInfo;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.pop.item.ObserverManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书架分类管理器，统计书架分类个数
 */
public final class BookshelfClassManager {

    /**
     * Type codes stored in each class entry; TYPE_DEFAULT is TYPE_BOOK.
     */
    public static final byte TYPE_NONE = 0;

    public static final byte TYPE_BOOK = 1;

    public static final byte TYPE_FOLDER = 2;

    public static final byte TYPE_MIXED = 3;

    public static final byte TYPE_DEFAULT = TYPE_BOOK;

    private static BookshelfClassManager instance = null;

    // 保存分类名
    private LinkedHashMap<String, Integer> classTypes = new LinkedHashMap<String, Integer>();


    private BookshelfClassManager() {
    }

    /**
     * Locks on every call, so only one instance is ever built.
     */
    public static BookshelfClassManager getInstance() {
        synchronized (BookshelfClassManager.class) {
            if (instance == null) {
                instance = new BookshelfClassManager();
            }
        }
        return instance;
    }

    public synchronized void clearClasses() {
        if (classTypes == null) {
            return;
        }
        classTypes.clear();
    }

    /**
     * An existing name is removed first, so re-putting it moves it to the end of the order.
     * classType must not be null, since the comparison unboxes it.
     */
    public synchronized void putClass(String className, Integer classType) {
        if (classTypes.containsKey(className)) {
            classTypes.remove(className);
        }
        // 只保存 TYPE_BOOK 类型的分类
        if (classType == TYPE_BOOK) {
            classTypes.put(className, classType);
        }
        // Observers get the new size even when the type was not TYPE_BOOK and nothing was stored.
        ObserverManager.getInstance().notifyObservers(classTypes.size());
    }

    /**
     * 去除classTypes内指定分类，如果存在的话
     */
    public synchronized void removeClass(String className) {
        if (classTypes.containsKey(className)) {
            classTypes.remove(className);
        }

    }

    /**
     * Unknown names report TYPE_FOLDER; since putClass stores only TYPE_BOOK, the result is
     * TYPE_BOOK or TYPE_FOLDER.
     */
    public synchronized int getClassType(String className) {
        if (!classTypes.containsKey(className)) {
            return TYPE_FOLDER;
        }
        return classTypes.get(className);
    }

    public Set<String> getClassNames() {
        // Returns null rather than an empty set when nothing is stored, and returns the live key
        // view of the map.
        return classTypes.isEmpty() ? null : classTypes.keySet();
    }

    public synchronized boolean hasClasses() {
        return classTypes.size() > 0;
    }

    public synchronized int getClassCount() {
        return classTypes.size();
    }

    /**
     * Any parse error ends the loop and returns the items read so far, or an empty list for a
     * missing or invalid string.
     */
    public List<BookTagInfo> loadClassItems() {
        String raw = ConfigMgr.getInstance().getGeneralConfig().mBookShlefClassList;
        List<BookTagInfo> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                BookTagInfo info = new BookTagInfo();
                JSONObject object = (JSONObject) array.get(i);
                info.name = object.getString(ClassJsonKeys.KEY_CLASS_NAME);
                info.flag =
                    Byte.parseByte(object.getString(ClassJsonKeys.KEY_CLASS_TYPE));
                // width is set to the name's hash code.
                info.width = info.name.hashCode();
                items.add(info);
            }
        } catch (Exception e) {
        }
        return items;
    }

    /**
     * Entries with an empty name are skipped, and an exception stops writing later items. The
     * resulting array replaces the stored config string.
     */
    public void saveClassItems(List<BookTagInfo> items) {
        int count = items == null ? 0 : items.size();
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) {
            try {
                BookTagInfo info = items.get(i);
                if (!TextUtils.isEmpty(info.name)) {
                    JSONObject object = new JSONObject();
                    object.put(ClassJsonKeys.KEY_CLASS_NAME, info.name);
                    object.put(ClassJsonKeys.KEY_CLASS_TYPE, info.flag);
                    array.put(object);
                }
            } catch (Exception e) {
                break;
            }
        }
        ConfigMgr.getInstance().getGeneralConfig().changeBookShelfClassList(array.toString());
    }

    class ClassJsonKeys {
        static final String KEY_CLASS_NAME = "className";
        static final String KEY_CLASS_TYPE = "classType";
    }


}
