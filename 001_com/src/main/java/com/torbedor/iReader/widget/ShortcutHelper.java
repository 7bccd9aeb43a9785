/*
 * Adds a home-screen shortcut that reopens a book through WelcomeActivity. addBookShortcut sends a
 * local book to addFileShortcut, which points a VIEW intent at the file, and any other book to
 * addReadShortcut, which builds a VIEW intent from SHORTCUT_URI_FORMAT and uses the cover as its
 * icon. Both pass the intent to pinShortcut. On API 26 and above, when the launcher supports it,
 * pinShortcut asks ShortcutManager to pin the shortcut; otherwise it falls back to the legacy
 * INSTALL_SHORTCUT broadcast. Every path ends with the same toast.
 */
package com.torbedor.iReader.widget;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShortcutHelper {
    /**
     * Argument 1 is the book id and argument 2 the book type; bookId 123 with type 2 gives a URI
     * ending in bookid=123&type=2.
     */
    private static final String SHORTCUT_URI_FORMAT = "ireader://com.vellelor.xincao.likan/readbook?from=shortcut_book&bookid=%1$s&type=%2$s";
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String VIVO_VERSION_PROP = "ro.vivo.os.version";

    /**
     * 添加书籍快捷方式到桌面
     *
     * @param book
     *            书籍实体类
     */
    public static void addBookShortcut(BookItem2 book) {
        if (book == null) {
            return;
        }
        int bookId = book.bookId;
        int type = book.bookType;
        String name = book.bookName;
        String uuid = book.uuid;
        String bookCover = book.localPath;
        // A bookId of 0 marks a local file: uuid is used as the file path and no bitmap is passed,
        // so the default icon is used.
        if (bookId == 0) {
            addFileShortcut(name, uuid, null);
        } else {
            // A null cover is fine, because pinShortcut then uses the default drawable.
            Bitmap cover = VolleyLoader.getInstance().get(APP.getAppContext(), bookCover);
            addReadShortcut(bookId, type, name, cover);
        }
    }

    /**
     * 添加书籍快捷到桌面
     *
     * @param bookId
     *            书籍bookId
     * @param type
     *            书籍类型
     * @param bookName
     *            快捷方式名称
     * @param cover
     *            快捷方式图标
     */
    public static void addReadShortcut(int bookId, int type, String bookName, final Bitmap cover) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(Uri.parse(String.format(SHORTCUT_URI_FORMAT, bookId, type)), "text/*");
        intent.setClass(APP.getAppContext(), WelcomeActivity.class);
        // The flags are set unless shouldSetNewTask returns false; setFlags replaces any flags
        // already on the intent.
        if (shouldSetNewTask()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // The shortcut id is the book id as text, so repeated requests for one book reuse one id.
        pinShortcut(String.valueOf(bookId), bookName, intent, cover);
    }

    /**
     * 书籍文件添加桌面快捷方式
     *
     * @param name
     *            文件名
     * @param path
     *            文件路径
     * @param bitmap
     *            图标
     */
    public static void addFileShortcut(String name, String path, Bitmap bitmap) {
        // path must not be null, since new File(null) throws NullPointerException; name is both
        // the shortcut id and the label, so two files with the same name share one id.
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(APP.getAppContext(), WelcomeActivity.class);
        pinShortcut(name, name, intent, bitmap);
    }

    public static void showShortcutTip() {
        APP.showToast(R.string.create_shortcut_tip, 300L);
    }

    private static void pinShortcut(String shortcutId, String shortcutName, Intent intent, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = APP.getAppContext().getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(APP.getAppContext(), shortcutId)
                            .setShortLabel(shortcutName).setLongLabel(shortcutName).setIntent(intent);
                    if (bitmap != null) {
                        builder.setIcon(Icon.createWithBitmap(bitmap));
                    } else {
                        builder.setIcon(Icon.createWithResource(APP.getAppContext(), R.drawable.shortcut_icon_default));
                    }
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every pin request share one
                    // PendingIntent to ShortCutReceiver, which the system sends once the shortcut
                    // is pinned.
                    PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0,
                            new Intent(APP.getAppContext(), ShortCutReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    shortcutManager.requestPinShortcut(builder.build(), shortcutCallbackIntent.getIntentSender());
                    showShortcutTip();
                    return;
                }
            }
        }
        // Reached below API 26, when there is no ShortcutManager, or when pinning is unsupported.
        installLegacyShortcut(intent, shortcutName);
    }

    private static void installLegacyShortcut(Intent intent, String shortcutName) {
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        // The legacy path always uses the default drawable, never the bitmap given to pinShortcut;
        // it is sent as a bitmap, or as a resource reference if decoding returns null.
        Bitmap icon = BitmapFactory.decodeResource(APP.getResources(), R.drawable.shortcut_icon_default);
        if (icon != null) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        } else {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(APP.getAppContext(),
                    R.drawable.shortcut_icon_default);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        APP.getAppContext().sendBroadcast(shortcut);
        showShortcutTip();
    }

    /**
     * Returns false only when Build.BRAND matches the brand string below, ignoring case, and the
     * VIVO_VERSION_PROP value is "3.1"; if the property can't be read, it returns true.
     */
    private static boolean shouldSetNewTask() {
        String prop = getSystemProperty(VIVO_VERSION_PROP);
        if ("Vivo".equalsIgnoreCase(Build.BRAND)) {
            return !"3.1".equalsIgnoreCase(prop);
        }
        return true;
    }

    /**
     * Runs getprop in a child process and returns the first line of its output, or null if the
     * command fails with an IOException.
     */
    private static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return line;
    }

}
