/*
 * Stores one string per numbered slot as a file with a hidden-style name in the work dir. For
 * example, slot 1 maps to <work dir>.session1. The *Session methods are plain aliases of save,
 * getValue and hasValue.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.FILE;

/**
 * 按槽位存在工作目录里的文本 (1 登录会话, 2 版本号), 卸载重装后仍在
 */
public class LoginSessionStore {

    private static String path(int slot) {
        return PATH.getWorkDir() + ".session" + slot;
    }

    public static void save(int slot, String value) {
        // A null value writes nothing, so the slot keeps its previous content.
        if (value != null) FILE.writeFile(value.getBytes(), path(slot));
    }

    public static void saveSession(int slot, String value) {
        save(slot, value);
    }

    public static String getValue(int slot) {
        return FILE.read(path(slot));
    }

    public static String readSession(int slot) {
        return getValue(slot);
    }

    public static boolean hasValue(int slot) {
        return FILE.isExist(path(slot));
    }

    public static boolean hasSession(int slot) {
        return hasValue(slot);
    }

    public static void clearSession(int slot) {
        FILE.delete(path(slot));
    }
}
