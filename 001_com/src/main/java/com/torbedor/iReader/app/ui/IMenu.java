/*
 * Builds the item lists behind the reader's popup menus, option dialogs and bottom bars, and turns
 * stored reading settings into display labels. Each init method allocates a fresh list of new
 * MenuItem, Aliquot or ShelfMenuItem objects on every call, with labels read through APP.getString
 * at that moment. Several builders also read the current read config from ConfigMgr to choose a
 * label or icon, or to put the selected mark on one entry. Callers then match a clicked item's id
 * against the integer constants declared here. The same id values recur across groups, so an id
 * only has meaning together with the builder that produced it.
 */
package com.torbedor.iReader.app.ui;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.ShelfMenuItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static constants, two mutable static fields and static factory methods; the
 * constructor sets up no state, so creating an instance changes nothing.
 */
public final class IMenu {
    /**
     * Generic ids 1 to 4, reused as click ids by several Aliquot menus further down, for example
     * delete and clear in the bookmark and note menus.
     */
    public static final int MENU_ID_FIRST = 1;
    public static final int MENU_ID_SECOND = 2;
    public static final int MENU_ID_THIRD = 3;
    public static final int MENU_ID_FOUR = 4;
    /**
     * Negative, so it cannot collide with the positive generic ids above it.
     */
    public static final int MENU_ID_CLOSE = -1;
    /**
     * Mutable static heights that start at 0; nothing in this class writes them, so they stay 0
     * until other code assigns them.
     */
    public static int MENU_HEAD_HEI = 0;
    public static int MENU_FOOT_HEI = 0;
    /**
     * Used as the click ids of the two entries in initAliquotReadProgStyle, whose stored selection
     * is a separate 0 or 1 value.
     */
    public static final int ALIQUOT_READ_PERCENT = 4097;
    public static final int ALIQUOT_READ_PAGE = 4098;
    /**
     * The groups from here down overlap in value; for example ALIQUOT_AUTO_FULL and
     * ALIQUOT_AUTO_BIG are both 1. Each group can only be compared with ids from its own menu.
     */
    public static final int ALIQUOT_READ_TURN_PAGE = 1;
    public static final int ALIQUOT_READ_TURN_FULL = 2;
    public static final int ALIQUOT_READ_TURN_SCROLL = 3;
    public static final int ALIQUOT_READ_TURN_NULL = 4;
    public static final int ALIQUOT_AUTO_FULL = 1;
    public static final int ALIQUOT_AUTO_SMALL = 2;
    public static final int ALIQUOT_AUTO_BIG = 1;
    public static final int ALIQUOT_AUTO_SCROLL = 2;
    public static final int ALIQUOT_PAGETURN_NULL = 3;
    public static final int ALIQUOT_PAGETURN_PAGE = 4;
    public static final int ALIQUOT_PAGETURN_FULL = 5;
    public static final int ALIQUOT_PAGETURN_SCROLL = 6;
    /**
     * Used by both the download-uninstall and the plugin-uninstall builders, so a shared click
     * handler cannot tell those two menus apart by this id alone.
     */
    public static final int ALIQUOT_DWONLOAD_UNINSTALL = 5;
    public static final int ALIQUOT_DWONLOAD_CANCEL = 6;
    public static final int ALIQUOT_DAOCHU_LOCAL = 5;
    public static final int ALIQUOT_DAOCHU_OTHER = 6;
    public static final int ALIQUOT_DAOCHU_YOUDAO = 7;
    /**
     * Click ids of the four screen-light entries built by initAliquotLight. The stored light time
     * that picks the selected entry is a different number.
     */
    public static final int ALIQUOT_LIGHT_SYS = 16;
    public static final int ALIQUOT_LIGHT_5 = 17;
    public static final int ALIQUOT_LIGHT_15 = 18;
    public static final int ALIQUOT_LIGHT_CONTINUS = 19;
    /**
     * Click ids of the four sleep entries built by initAliquotSleep, in the same numbering style
     * as the light group just above.
     */
    public static final int ALIQUOT_SLEEP_45 = 20;
    public static final int ALIQUOT_SLEEP_90 = 21;
    public static final int ALIQUOT_SLEEP_120 = 22;
    public static final int ALIQUOT_SLEEP_CLOSE = 23;


    /**
     * Byte-typed ids. They widen silently to int when passed to MenuItem, as initReadMenu does
     * with MENU_ID_READ_FONT.
     */
    public static final byte MENU_ID_READ_FONT = 1;
    public static final byte MENU_ID_READ_SYTLE = 2;
    public static final byte MENU_ID_READ_TEXTMARK = 3;
    public static final byte MENU_ID_READ_DRAWINGMARK = 4;

    /**
     * Ids of the four entries built by initModuleAboutBackUp, in the same order as they appear in
     * that list.
     */
    public static final int MENU_ID_ABOUT_CLEAR_CACHE = 1;
    public static final int MENU_ID_ABOUT_BACKUP = 2;
    public static final int MENU_ID_ABOUT_RESTORE = 3;
    public static final int MENU_ID_ABOUT_RESTORE_DEF = 4;

    public static final int MENU_ID_BOOKLIST_COMMENT_DELETE = 1;

    public static final int MENU_ID_HIGH_SHARE = 1;
    public static final int MENU_ID_HIGH_SAVE = 2;

    public static final int MENU_ID_SHELF_BOOK_BACKUP = 1;
    public static final int MENU_ID_SHELF_BOOK_RESTORE = 2;

    /**
     * MODULE_SAVE_PIC and MODULE_SHARE_PIC reuse the values 1 and 2 of MODULE_CLEAR and
     * MODULE_MOVE, so the two groups must be told apart by context.
     */
    public static final int MODULE_CLEAR = 1;
    public static final int MODULE_MOVE = 2;
    public static final int MODULE_SELECT = 3;
    public static final int MODULE_ADD_BOOK2SHELF = 4;
    public static final int MODULE_SAVE_PIC = 1;
    public static final int MODULE_SHARE_PIC = 2;

    /**
     * Carried in ShelfMenuItem.badgeCount by initIconEditReelect and initIconEditEnter instead of
     * a count; the photo ids below are click ids for initIconButton.
     */
    public static final int UPLOAD_REELECT = 0;
    public static final int UPLOAD_ENTER = 1;
    public static final int UPLOAD_ICON_PHOTOGRAPH = 1;
    public static final int UPLOAD_ICON_PHOTOLOCAL = 2;
    public static final int UPLOAD_ICON_AVATAR_FRAME = 3;

    public IMenu() {
        // never true; only keeps a reference to the class
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The whole test parses as (older-SDK case) || (multi-window-bottom case) ? 0 : height,
     * because && binds tighter than || and ?: binds loosest. On SDK 19 the first case is true, so
     * the result is 0. On SDK 21 it holds only when Util.isMIUI() is true; otherwise the height is
     * returned unless the app is in multi-window mode at the bottom. On SDK 23 only the
     * multi-window test can force 0.
     */
    public static int getDetaStatusBar() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP || Util.isMIUI()) ||
                APP.isInMultiWindowMode && APP.isInMultiWindowBottom ? 0 : Util.getStatusBarHeight();
    }

    /**
     * Starts at -1 and nothing in this class assigns it, so -1 is the value until other code
     * stores one.
     */
    public static int DELTA_STATUS_BAR = -1;

    public final static String EXTRA_SERIALIZED_UPDATE_NOTIFY = "serialNotify";

    public static final int MENU_ID_LOCAL_ADDBOOK = 1;
    public static final int MENU_ID_LOCAL_RENAME = 2;
    public static final int MENU_ID_LOCAL_DELETE = 3;

    /**
     * With isAlready false the list is add-to-shelf, rename, delete (ids 1, 2, 3). With isAlready
     * true the add entry is left out and only rename and delete remain, keeping their ids 2 and 3,
     * so position and id no longer line up.
     */
    public final static ArrayList<MenuItem> initLocalBookMenu(boolean isAlready) {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();

        // The add entry is appended before rename and delete, so when present it always comes
        // first.
        if (!isAlready) {
            MenuItem addDirectory = new MenuItem(APP.getString(R.string.local_item_addshelf), R.drawable.icon_item_directory, MENU_ID_LOCAL_ADDBOOK);
            arrayReadBound.add(addDirectory);
        }

        MenuItem renameItem = new MenuItem(APP.getString(R.string.local_item_rename), R.drawable.menu_night_icon, MENU_ID_LOCAL_RENAME);
        MenuItem deleteItem = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting, MENU_ID_LOCAL_DELETE);

        arrayReadBound.add(renameItem);
        arrayReadBound.add(deleteItem);

        return arrayReadBound;
    }

    public final static byte MENU_ID_BOOKSHELF_SORT_NAME = 1;
    public final static byte MENU_ID_BOOKSHELF_SORT_FOLDER = 2;
    public final static byte MENU_ID_BOOKSHELF_SORT_LOCAL = 3;
    public final static byte MENU_ID_BOOKSHELF_SORT_TIME = 4;

    /**
     * Items are appended as time, name, folder, local, while their ids are 4, 1, 2, 3. A click
     * handler has to switch on the id, not on the list position.
     */
    public final static ArrayList<MenuItem> initBookShelSortfMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem time = new MenuItem(APP.getString(R.string.bookshelf_sort_by_time), R.drawable.bookshelf_sort_time, MENU_ID_BOOKSHELF_SORT_TIME);
        MenuItem name = new MenuItem(APP.getString(R.string.bookshelf_sort_by_name), R.drawable.bookshelf_sort_name, MENU_ID_BOOKSHELF_SORT_NAME);
        MenuItem folder = new MenuItem(APP.getString(R.string.bookshelf_sort_by_folder), R.drawable.bookshelf_sort_folder, MENU_ID_BOOKSHELF_SORT_FOLDER);
        MenuItem local = new MenuItem(APP.getString(R.string.bookshelf_sort_by_local), R.drawable.bookshelf_sort_local, MENU_ID_BOOKSHELF_SORT_LOCAL);

        arrayReadBound.add(time);
        arrayReadBound.add(name);
        arrayReadBound.add(folder);
        arrayReadBound.add(local);
        return arrayReadBound;
    }


    public final static byte MENU_ID_LOCAL_SORT_DATE = 1;
    public final static byte MENU_ID_LOCAL_SORT_NAME = 2;
    public final static byte MENU_ID_LOCAL_SORT_SIZE = 3;

    /**
     * Items appear as name, date, size, with ids 2, 1, 3. The variable names do not describe the
     * entries; the string resources and ids do.
     */
    public final static ArrayList<MenuItem> initLoaclMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem renameItem = new MenuItem(APP.getString(R.string.dialog_menu_local_name), R.drawable.icon_arrangement_a, MENU_ID_LOCAL_SORT_NAME);
        MenuItem deleteItem = new MenuItem(APP.getString(R.string.dialog_menu_local_date), R.drawable.icon_arrangement_time, MENU_ID_LOCAL_SORT_DATE);
        MenuItem sizeItem = new MenuItem(APP.getString(R.string.dialog_menu_local_size), R.drawable.icon_arrangement_size, MENU_ID_LOCAL_SORT_SIZE);
        arrayReadBound.add(renameItem);
        arrayReadBound.add(deleteItem);
        arrayReadBound.add(sizeItem);
        return arrayReadBound;
    }

    /**
     * Ids of the reading-screen menus. initReadMenu also mixes in MENU_ID_READ_FONT from the byte
     * group above, whose value 1 equals MENU_ID_READ_CONTENTS.
     */
    public final static byte MENU_ID_READ_CONTENTS = 1;
    public final static byte MENU_ID_READ_BRIGHTNESS = 2;
    public final static byte MENU_ID_READ_BRIGHT = 3;

    public final static byte MENU_ID_READ_AUTO = 4;
    public final static byte MENU_ID_READ_MARK = 5;

    public final static byte MENU_ID_READ_JUMP = 6;
    public final static byte MENU_ID_READ_SETTING = 7;
    public final static byte MENU_ID_READ_ABOUTBOOK = 8;

    public final static byte MENU_ID_READ_SCREEN = 9;
    public final static byte MENU_ID_READ_HTML_HOME = 10;
    public final static byte MENU_ID_READ_HTML_PRE = 11;
    public final static byte MENU_ID_READ_HTML_NEXT = 12;
    public final static byte MENU_ID_READ_HTML_ZOOM = 13;
    public final static byte MENU_ID_READ_MODE = 14;
    public final static byte MENU_ID_CARTOON_DANMU = 15;
    public final static int MENU_ID_DETAIL = 16;
    public final static int MENU_ID_READ_ADDSHELF2CLOUD = 17;
    public final static int MENU_ID_READ_CLOUD2SHELF = 18;
    public final static int MENU_ID_READ_WEIXIN = 19;
    public final static int MENU_ID_READ_SEARCH = 20;
    public final static int MENU_ID_READ_BOOKMARK = 21;
    public final static int MENU_ID_READ_ADD2BOOKLIST = 23;
    public final static int MENU_ID_READ_REWARD = 25;
    public final static int MENU_ID_READ_CLOSE_IDEA = 26;
    public final static int MENU_ID_READ_OPEN_IDEA = 27;
    public final static int MENU_ID_READ_DEL_BOOKMARK = 28;
    public final static int MENU_ID_READ_DETAIL = 29;
    public final static int MENU_ID_REPORT = 30;
    public final static int MENU_ID_READ_BBS = 32;
    public static final int MENU_ID_KNOWLEDGE = 33;
    public static final int MENU_ID_DRIFT_BOTTLE = 34;

    /**
     * Share the values 20 and 21 with MENU_ID_READ_SEARCH and MENU_ID_READ_BOOKMARK. They are only
     * distinct inside initNotebookMenu.
     */
    public final static byte MENU_ID_NOTEBOOK_CATALOG = 20;
    public final static byte MENU_ID_NOTEBOOK_SETTING = 21;




    /**
     * Four fixed entries: directory, brightness, night mode, settings. The directory entry carries
     * MENU_ID_READ_MARK (5) and the settings entry carries MENU_ID_READ_FONT (1), so handlers
     * dispatch on those values.
     */
    public final static ArrayList<MenuItem> initReadMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem menuContent = new MenuItem(APP.getString(R.string.menu_setting_read_directory),
                R.drawable.icon_item_directory, MENU_ID_READ_MARK);
        MenuItem menuBright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright),
                R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem menuMode = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night),
                R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem menuSetting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting),
                R.drawable.icon_item_setting, MENU_ID_READ_FONT);

        arrayReadBound.add(menuContent);
        arrayReadBound.add(menuBright);
        arrayReadBound.add(menuMode);
        arrayReadBound.add(menuSetting);

        return arrayReadBound;
    }


    /**
     * Uses MENU_ID_CARTOON_CATA and MENU_ID_CARTOON_SETTING, which are declared further down the
     * class. As compile-time constants they are inlined, so declaration order does not matter.
     */
    public final static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem menuContent = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text),
                R.drawable.icon_item_directory, MENU_ID_CARTOON_CATA);
        MenuItem menuMode = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night),
                R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem menuDanmu = new MenuItem(APP.getString(R.string.menu_setting_cartoon_danmu),
                R.drawable.menu_danmu_open, MENU_ID_CARTOON_DANMU);

        MenuItem menuSetting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting),
                R.drawable.icon_item_setting, MENU_ID_CARTOON_SETTING);

        arrayReadBound.add(menuContent);
        arrayReadBound.add(menuMode);
        arrayReadBound.add(menuDanmu);
        arrayReadBound.add(menuSetting);

        return arrayReadBound;
    }

    /**
     * @param isHorizontal 是否横屏
     */
    public final static ArrayList<MenuItem> initCartoonReadMenu(boolean isHorizontal) {
        // The screen-direction entry is first built with the horizontal icon and text, then both
        // are overwritten below. Only with isHorizontal true do the constructor's values end up
        // unchanged.
        ArrayList<MenuItem> arrayReadBound = new ArrayList<MenuItem>();
        MenuItem menuContent = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text),
                R.drawable.icon_item_directory, MENU_ID_CARTOON_CATA);
        MenuItem menuBright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright),
                R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem menuVH = new MenuItem(APP.getString(R.string.dialog_menu_read_screen_H),
                R.drawable.icon_item_horizontal_screen, MENU_ID_READ_SCREEN);
        MenuItem menuSetting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting),
                R.drawable.icon_item_setting, MENU_ID_CARTOON_SETTING);

        //初始化后的图片
        menuVH.mImageId = !isHorizontal ? R.drawable.icon_item_vertical_screen
                : R.drawable.icon_item_horizontal_screen;
        //初始化后的文字
        menuVH.mName = isHorizontal ? APP.getString(R.string.dialog_menu_read_screen_H)
                : APP.getString(R.string.dialog_menu_read_screen_V);

        arrayReadBound.add(menuContent);
        arrayReadBound.add(menuBright);
        arrayReadBound.add(menuVH);
        arrayReadBound.add(menuSetting);

        return arrayReadBound;
    }


    /**
     * Produces between one and eight entries, in this order: update notify, search, bbs, reward,
     * bookmark, idea toggle, share, report. Only the bookmark entry is always present. Example:
     * update false, book true, basKnowledge -1, and every other flag false gives just search and
     * the add-bookmark entry.
     */
    public final static ArrayList<MenuItem> initReadMoreMenu(boolean update,boolean updateOn,boolean book,boolean showidea,boolean showShare,boolean showReward,boolean isMark,
                                                             int basKnowledge) {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();

        if (update) {
            // The label offers the opposite of the current state: updateOn true shows
            // update_notify_off, false shows update_notify_on. The id is MENU_ID_UPDATE_NOTIFY
            // either way.
            String str = APP.getString(updateOn?R.string.update_notify_off: R.string.update_notify_on);
            MenuItem setting = new MenuItem(str, R.drawable.icon_update_notify,
                    MENU_ID_UPDATE_NOTIFY);
            arrayReadBound.add(setting);
        }
        // The search item is created before the check, so it is built even when book is false and
        // it is not added.
        MenuItem search = new MenuItem(APP.getString(R.string.read_search), R.drawable.menu_more_search,
                MENU_ID_READ_SEARCH);
        if(book){
            arrayReadBound.add(search);
        }
        // A value of -1 or lower hides the bbs entry. Zero or more shows it, with that number as
        // its red-point count, so 0 shows the entry with a count of 0.
        if(basKnowledge > -1) {
            MenuItem bbs = new MenuItem(APP.getString(R.string.read_bbs), R.drawable.menu_more_bbs,
                    MENU_ID_READ_BBS);
            bbs.mRedpointNum = basKnowledge;
            arrayReadBound.add(bbs);
        }
        if (showReward) {
            // Uses MENU_ID_SEND_GIFT, which has the same value 25 as MENU_ID_READ_REWARD, so a
            // handler matching either constant sees this entry.
            MenuItem reward = new MenuItem(APP.getString(R.string.read_reward), R.drawable.menu_more_reward,
                    MENU_ID_SEND_GIFT);
            arrayReadBound.add(reward);
        }
        MenuItem Mark;
        // isMark chooses between the delete-bookmark id 28 and the add-bookmark id 21. Both use
        // the same icon, so only the label and id change.
        if(isMark){
            Mark = new MenuItem(APP.getString(R.string.mark_delete), R.drawable.menu_more_mark,
                    IMenu.MENU_ID_READ_DEL_BOOKMARK);
        }else{
            Mark = new MenuItem(APP.getString(R.string.menu_more_read_mark), R.drawable.menu_more_mark,
                    IMenu.MENU_ID_READ_BOOKMARK);
        }
        arrayReadBound.add(Mark);

        if (showidea) {
            // Read from SPHelper on every call. The entry offers to close ideas when the switch is
            // on (id 26) and to open them when it is off (id 27).
            if (SPHelper.getInstance().isIdeaSwitchOn()) {
                MenuItem close = new MenuItem(APP.getString(R.string.menu_more_close_idea),
                        R.drawable.menu_more_idea_close, MENU_ID_READ_CLOSE_IDEA);
                arrayReadBound.add(close);
            } else {
                MenuItem open = new MenuItem(APP.getString(R.string.menu_more_open_idea), R.drawable.menu_more_idea_open,
                        MENU_ID_READ_OPEN_IDEA);
                arrayReadBound.add(open);
            }
        }
        // showShare controls two entries: this share entry and the report entry in the next block.
        // Both are added together or both are left out.
        if (showShare) {
            MenuItem read_weixin = new MenuItem(APP.getString(R.string.weixin_share_text), R.drawable.menu_more_share,
                    MENU_ID_READ_WEIXIN);
            arrayReadBound.add(read_weixin);
        }
        if (showShare) {
            MenuItem report = new MenuItem(APP.getString(R.string.menu_more_report), R.drawable.menu_more_report,
                    MENU_ID_REPORT);
            arrayReadBound.add(report);
        }

        return arrayReadBound;
    }

    /**
     * Always eight entries in fixed order: home, previous, next, zoom, directory, brightness,
     * screen direction, settings. The screen entry's icon and text are replaced below from the
     * stored direction.
     */
    public final static ArrayList<MenuItem> initReadHTMLMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem menuContent = new MenuItem(APP.getString(R.string.dialog_menu_read_home),
                R.drawable.icon_html_home, MENU_ID_READ_HTML_HOME);
        MenuItem menuMode = new MenuItem(APP.getString(R.string.dialog_menu_read_pre),
                R.drawable.icon_html_pre, MENU_ID_READ_HTML_PRE);
        MenuItem menuBright = new MenuItem(APP.getString(R.string.dialog_menu_read_next),
                R.drawable.icon_html_next, MENU_ID_READ_HTML_NEXT);
        MenuItem menuVH = new MenuItem(APP.getString(R.string.setting_disablezoom),
                R.drawable.icon_html_zoom, MENU_ID_READ_HTML_ZOOM);
        MenuItem menuSound = new MenuItem(APP.getString(R.string.dialog_menu_read_mark_chm),
                R.drawable.icon_item_directory, MENU_ID_READ_MARK);
        MenuItem menuTypeface = new MenuItem(APP.getString(R.string.dialog_menu_read_bright),
                R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem menuHeadAndFoot = new MenuItem(APP.getString(R.string.dialog_menu_read_screen_H),
                R.drawable.icon_item_horizontal_screen, MENU_ID_READ_SCREEN);
        MenuItem menuHelp = new MenuItem(APP.getString(R.string.dialog_menu_read_setting),
                R.drawable.icon_item_setting, MENU_ID_READ_SETTING);
        //初始化后的图片
        menuHeadAndFoot.mImageId = ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0 ? R.drawable.icon_item_vertical_screen
                : R.drawable.icon_item_horizontal_screen;
        //初始化后的文字
        menuHeadAndFoot.mName = APP.getString(ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0 ? R.string.dialog_menu_read_screen_V
                : R.string.dialog_menu_read_screen_H);

        arrayReadBound.add(menuContent);
        arrayReadBound.add(menuMode);
        arrayReadBound.add(menuBright);
        arrayReadBound.add(menuVH);
        arrayReadBound.add(menuSound);
        arrayReadBound.add(menuTypeface);
        arrayReadBound.add(menuHeadAndFoot);
        arrayReadBound.add(menuHelp);
        return arrayReadBound;
    }

    /**
     * Declared after initCartoonReadMenu uses them. CARTOON_CATA equals the value of
     * MENU_ID_READ_CONTENTS (1), and CARTOON_SETTING equals MENU_ID_READ_AUTO (4).
     */
    public final static byte MENU_ID_CARTOON_CATA = 1;
    public final static byte MENU_ID_CARTOON_SETTING = 4;




    public final static byte MENU_ID_READ_CROP = 11;


    public final static byte MENU_ID_READ_SHARE = 5;


    /**
     * MENU_ID_SEND_GIFT shares the value 25 with MENU_ID_READ_REWARD declared above.
     */
    public static final int MENU_ID_UPDATE_NOTIFY = 24;
    public static final int MENU_ID_SEND_GIFT = 25;





    /**
     * Builds the shelf edit bar as select-all, move, clear. Each ShelfMenuItem carries its
     * MODULE_* id in badgeCount rather than a count. move and clear are marked isSelected, while
     * select-all keeps whatever default ShelfMenuItem gives.
     */
    public final static List<ShelfMenuItem> initModuleBookShelfEidt() {
        List<ShelfMenuItem> list = new ArrayList<>();

        ShelfMenuItem selectAll = new ShelfMenuItem();
        ShelfMenuItem move = new ShelfMenuItem();
        ShelfMenuItem clear = new ShelfMenuItem();


        selectAll.badgeCount = MODULE_SELECT;
        selectAll.iconRes = R.drawable.common_buttons_selector;
        selectAll.label = APP.getString(R.string.public_select_all);

        move.badgeCount = MODULE_MOVE;
        move.iconRes = R.drawable.common_buttons_selector;
        move.label = APP.getString(R.string.public_move);
        move.isSelected = true;

        clear.badgeCount = MODULE_CLEAR;
        clear.iconRes = R.drawable.common_buttons_selector;
        // The clear label passes through file2ShelfHTML with size 0, so a %d in the resource text
        // is shown as 0 and any HTML tags in it become styling.
        clear.label = file2ShelfHTML(APP.getString(R.string.Classification_move), 0);
        clear.isSelected = true;

        list.add(selectAll);
        list.add(move);
        list.add(clear);

        return list;
    }

    /**
     * A single add-to-shelf entry whose id MODULE_ADD_BOOK2SHELF is stored in badgeCount. Its
     * label is formatted with 0, the same way as the clear entry above.
     */
    public final static List<ShelfMenuItem> initModuleADDLoacl() {
        List<ShelfMenuItem> list = new ArrayList<>();

        ShelfMenuItem add2shelf = new ShelfMenuItem();

        add2shelf.badgeCount = MODULE_ADD_BOOK2SHELF;
        add2shelf.label = file2ShelfHTML(APP.getString(R.string.file_add2shelf), 0);
        add2shelf.isSelected = true;

        list.add(add2shelf);

        return list;
    }

    /**
     * Formats first and parses HTML second. Example: a format of "Move (%d)" with size 0 gives
     * "Move (0)" as a Spanned. A format with no conversion ignores size. A stray % that is not a
     * valid conversion makes String.format throw.
     */
    public final static Spanned file2ShelfHTML(String format, int size) {
        return Html.fromHtml(String.format(format, size));
    }



    /**
     * Two icon-only buttons with ids 1 and 2. mAliquotValue holds the step direction, -1 for the
     * small-zoom icon and +1 for the large-zoom icon.
     */
    public final static ArrayList<Aliquot> initAliquotZOOM() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot setting = new Aliquot(R.drawable.icon_zoom_small,
                R.drawable.btn_pre_bg_selector, 1);
        setting.mAliquotValue = -1;
        Aliquot getStudentCaA = new Aliquot(R.drawable.icon_zoom_large,
                R.drawable.btn_mid_bg_selector, 2);
        getStudentCaA.mAliquotValue = 1;
        arrayReadBound.add(setting);
        arrayReadBound.add(getStudentCaA);
        return arrayReadBound;
    }

    /**
     * Three slots: A- with value -1, an empty middle slot with value 0 and no background or id,
     * and A+ with value 1. The outer two get the secondary dark text color; the middle keeps the
     * constructor's defaults.
     */
    public final static ArrayList<Aliquot> initAliquotFont() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot setting = new Aliquot("A-", R.drawable.font_size_icon_selector,
                1, 14);
        setting.mAliquotValue = -1;
        setting.mAliquotColor = APP.getResources().getColor(R.color.color_dark_text_secondary);

        Aliquot getStudentCaA = new Aliquot("", 0,
                0);
        getStudentCaA.mAliquotValue = 0;
        Aliquot getStudentCaB = new Aliquot("A+", R.drawable.font_size_icon_selector,
                2, 17);
        getStudentCaB.mAliquotValue = 1;
        getStudentCaB.mAliquotColor = APP.getResources().getColor(R.color.color_dark_text_secondary);

        arrayReadBound.add(setting);
        arrayReadBound.add(getStudentCaA);
        arrayReadBound.add(getStudentCaB);
        return arrayReadBound;
    }



    /**
     * Maps the stored light time to its label. Only 0, 5, 15 and 12000 are recognised; any other
     * value returns the empty string. The same four values pick the selected entry in
     * initAliquotLight.
     */
    public final static String initSetLightMode() {
        String lightMode = "";
        switch (ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime) {
            case 0:
                lightMode = APP.getString(R.string.Light_Sys);
                break;
            case 5:
                lightMode = APP.getString(R.string.Light_5m);
                break;
            case 15:
                lightMode = APP.getString(R.string.Light_15m);
                break;
            case 12000:
                lightMode = APP.getString(R.string.Light_Continus);
                break;
            default:
                break;
        }
        return lightMode;
    }



    /**
     * True only for style 0, the value initSetReadProgStyle labels as percent. Any other stored
     * value, including 1 for page, gives false.
     */
    public final static boolean isSetReadProgPercent(){
        return ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle == 0;
    }

    /**
     * 0 maps to the percent label and 1 to the page label. The switch has no default branch, so
     * any other value leaves the empty string.
     */
    public final static String initSetReadProgStyle() {
        String style = "";
        switch (ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle) {
            case 0:
                style = APP.getString(R.string.ReadProg_Percent);
                break;
            case 1:
                style = APP.getString(R.string.ReadProg_Page);
                break;
        }
        return style;
    }

    /**
     * Four entries: system, 5, 15, continuous. The last uses bg_list_selector while the others use
     * bg_list_plus_selector. Each mAliquotValue is parsed from a string resource, so a non-numeric
     * resource throws NumberFormatException here.
     */
    public final static ArrayList<Aliquot> initAliquotLight() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot lightSys = new Aliquot(APP.getString(R.string.Light_Sys),
                R.drawable.bg_list_plus_selector, ALIQUOT_LIGHT_SYS);
        Aliquot light5M = new Aliquot(APP.getString(R.string.Light_5m),
                R.drawable.bg_list_plus_selector, ALIQUOT_LIGHT_5);
        Aliquot light15M = new Aliquot(APP.getString(R.string.Light_15m),
                R.drawable.bg_list_plus_selector, ALIQUOT_LIGHT_15);
        Aliquot lightContinus = new Aliquot(APP.getString(R.string.Light_Continus),
                R.drawable.bg_list_selector, ALIQUOT_LIGHT_CONTINUS);

        lightSys.mAliquotValue = Integer.parseInt(APP.getString(R.string.Light_Sys_value));
        light5M.mAliquotValue = Integer.parseInt(APP.getString(R.string.Light_5m_value));
        light15M.mAliquotValue = Integer.parseInt(APP.getString(R.string.Light_15m_value));
        lightContinus.mAliquotValue = Integer.parseInt(APP.getString(R.string.Light_Continus_value));

        // The selected mark is chosen by the hard-coded cases, not by comparing against the parsed
        // resource values. The *_value resources must hold 0, 5, 15 and 12000 for the mark to land
        // on the entry whose value was stored; otherwise no entry is marked.
        switch (ConfigMgr.getInstance().getReadConfig().mCustomLightUpTime) {
            case 0:
                lightSys.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 5:
                light5M.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 15:
                light15M.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 12000:
                lightContinus.mSrcRightDrawableId = R.drawable.selected;
                break;
            default:
                break;
        }

        arrayReadBound.add(lightSys);
        arrayReadBound.add(light5M);
        arrayReadBound.add(light15M);
        arrayReadBound.add(lightContinus);
        return arrayReadBound;
    }

    /**
     * Maps mRestMindTime to its label. 0 gives the close label; 45, 90 and 120 give their own
     * labels; any other value returns the empty string.
     */
    public final static String initSetSleepMode() {
        String sleepMode = "";
        switch (ConfigMgr.getInstance().getReadConfig().mRestMindTime) {
            case 0:
                sleepMode = APP.getString(R.string.Sleep_close);
                break;
            case 45:
                sleepMode = APP.getString(R.string.Sleep_45m);
                break;
            case 90:
                sleepMode = APP.getString(R.string.Sleep_90m);
                break;
            case 120:
                sleepMode = APP.getString(R.string.Sleep_120m);
                break;
            default:
                break;
        }
        return sleepMode;
    }

    /**
     * Compares the stored effect mode against four values parsed from string resources, in the
     * order page, full, scroll, none, and the first match wins. If none match, the empty string is
     * returned. The config is re-read and a resource re-parsed for each comparison.
     */
    public final static String initEffectMode() {
        String effectMode = "";
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))) {
            effectMode = APP.getString(R.string.pageturn_effect_page);
        }
        else if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))) {
            effectMode = APP.getString(R.string.pageturn_effect_full);
        }
        else if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_scroll_value))) {
            effectMode = APP.getString(R.string.pageturn_effect_scroll);
        }
        else if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value))) {
            effectMode = APP.getString(R.string.pageturn_effect_null);
        }
        return effectMode;
    }

    /**
     * Lists 45, 90, 120 and close in that order, with close last and styled with bg_list_selector.
     * The switch below marks the entry matching mRestMindTime, where 0 marks close.
     */
    public final static ArrayList<Aliquot> initAliquotSleep() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot sleep45m = new Aliquot(APP.getString(R.string.Sleep_45m),
                R.drawable.bg_list_plus_selector, ALIQUOT_SLEEP_45);
        Aliquot sleep90m = new Aliquot(APP.getString(R.string.Sleep_90m),
                R.drawable.bg_list_plus_selector, ALIQUOT_SLEEP_90);
        Aliquot sleep120m = new Aliquot(APP.getString(R.string.Sleep_120m),
                R.drawable.bg_list_plus_selector, ALIQUOT_SLEEP_120);
        Aliquot sleepClose = new Aliquot(APP.getString(R.string.Sleep_close),
                R.drawable.bg_list_selector, ALIQUOT_SLEEP_CLOSE);

        sleep45m.mAliquotValue = Integer.parseInt(APP.getString(R.string.Sleep_45m_value));
        sleep90m.mAliquotValue = Integer.parseInt(APP.getString(R.string.Sleep_90m_value));
        sleep120m.mAliquotValue = Integer.parseInt(APP.getString(R.string.Sleep_120m_value));
        sleepClose.mAliquotValue = Integer.parseInt(APP.getString(R.string.Sleep_close_value));

        switch (ConfigMgr.getInstance().getReadConfig().mRestMindTime) {
            case 0:
                sleepClose.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 45:
                sleep45m.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 90:
                sleep90m.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 120:
                sleep120m.mSrcRightDrawableId = R.drawable.selected;
                break;
            default:
                break;
        }

        arrayReadBound.add(sleep45m);
        arrayReadBound.add(sleep90m);
        arrayReadBound.add(sleep120m);
        arrayReadBound.add(sleepClose);
        return arrayReadBound;
    }

    /**
     * The click ids are 4097 and 4098, and the values come from the *_Value resources. The mark
     * follows the stored style: 0 marks percent, 1 marks page, and anything else marks neither.
     */
    public final static ArrayList<Aliquot> initAliquotReadProgStyle() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot progPercent = new Aliquot(APP.getString(R.string.ReadProg_Percent),
                R.drawable.bg_list_plus_selector, ALIQUOT_READ_PERCENT);
        Aliquot progPage = new Aliquot(APP.getString(R.string.ReadProg_Page),
                R.drawable.bg_list_plus_selector, ALIQUOT_READ_PAGE);

        progPercent.mAliquotValue = Integer.parseInt(APP.getString(R.string.ReadProg_Percent_Value));
        progPage.mAliquotValue = Integer.parseInt(APP.getString(R.string.ReadProg_Page_Value));

        switch (ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle) {
            case 0:
                progPercent.mSrcRightDrawableId = R.drawable.selected;
                break;
            case 1:
                progPage.mSrcRightDrawableId = R.drawable.selected;
                break;
            default:
                break;
        }

        arrayReadBound.add(progPercent);
        arrayReadBound.add(progPage);
        return arrayReadBound;
    }

    /**
     * All six entries share id 0. They are told apart only by mAliquotValue, which equals each
     * entry's position, 0 to 5. The last row uses bg_list_selector.
     */
    public final static ArrayList<Aliquot> initAliquotError(){
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot error0 = new Aliquot(APP.getString(R.string.book_error_font),
                R.drawable.bg_list_plus_selector, 0);
        Aliquot error1 = new Aliquot(APP.getString(R.string.book_error_content),
                R.drawable.bg_list_plus_selector, 0);
        Aliquot error2 = new Aliquot(APP.getString(R.string.book_error_chapSort),
                R.drawable.bg_list_plus_selector, 0);
        Aliquot error3 = new Aliquot(APP.getString(R.string.book_error_ad),
                R.drawable.bg_list_plus_selector, 0);
        Aliquot error4 = new Aliquot(APP.getString(R.string.book_error_contentTitle),
                R.drawable.bg_list_plus_selector, 0);
        Aliquot error5 = new Aliquot(APP.getString(R.string.book_error_other),
                R.drawable.bg_list_selector, 0);

        error0.mAliquotValue = 0;
        error1.mAliquotValue = 1;
        error2.mAliquotValue = 2;
        error3.mAliquotValue = 3;
        error4.mAliquotValue = 4;
        error5.mAliquotValue = 5;

        arrayReadBound.add(error0);
        arrayReadBound.add(error1);
        arrayReadBound.add(error2);
        arrayReadBound.add(error3);
        arrayReadBound.add(error4);
        arrayReadBound.add(error5);

        return arrayReadBound;
    }



    /**
     * Delete carries MENU_ID_FIRST (1) and clear carries MENU_ID_SECOND (2). The variable names do
     * not describe the entries.
     */
    public final static ArrayList<Aliquot> initAliquotMenuMark() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        Aliquot read_nightMode_open = new Aliquot(APP.getString(R.string.mark_delete),
                R.drawable.bg_list_plus_selector,  MENU_ID_FIRST);

        Aliquot read_nightMode_close = new Aliquot(APP.getString(R.string.mark_clear),
                R.drawable.bg_list_selector, MENU_ID_SECOND);

        arrayReadBound.add(read_nightMode_open);
        arrayReadBound.add(read_nightMode_close);


        return arrayReadBound;
    }

    /**
     * Uses the constructor that takes the background first and a fixed text color. The items
     * appear as modify, delete, clear with ids 3, 1, 2, so position does not equal id.
     */
    public final static ArrayList<Aliquot> initAliquotMenuNote() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        Aliquot changeNote = new Aliquot(R.drawable.bg_list_plus_selector, "修改笔记", MENU_ID_THIRD,
                APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot delNote = new Aliquot(R.drawable.bg_list_plus_selector, "删除笔记",
                MENU_ID_FIRST, APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot clearNote = new Aliquot(R.drawable.bg_list_selector, "清空笔记",
                MENU_ID_SECOND, APP.getResources().getColor(R.color.color_common_text_primary));

        arrayReadBound.add(changeNote);
        arrayReadBound.add(delNote);
        arrayReadBound.add(clearNote);


        return arrayReadBound;
    }

    /**
     * Two share and save entries sharing one rounded background, with ids MENU_ID_HIGH_SHARE (1)
     * and MENU_ID_HIGH_SAVE (2).
     */
    public final static ArrayList<MenuItem> initReadLongImage() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem shareItem = new MenuItem(APP.getString(R.string.high_line_share),R.drawable.default_rect_round_bg_selector,
                MENU_ID_HIGH_SHARE);
        MenuItem saveItem = new MenuItem(APP.getString(R.string.save_note),R.drawable.default_rect_round_bg_selector,
                MENU_ID_HIGH_SAVE);
        arrayReadBound.add(shareItem);
        arrayReadBound.add(saveItem);
        return arrayReadBound;
    }


    /**
     * Two export choices with ids ALIQUOT_DAOCHU_LOCAL (5) and ALIQUOT_DAOCHU_OTHER (6). The
     * second row uses bg_list_selector.
     */
    public final static ArrayList<Aliquot> initAliquotDAOCHU() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        Aliquot daochu = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_local),
                R.drawable.bg_list_plus_selector, IMenu.ALIQUOT_DAOCHU_LOCAL);
        Aliquot save = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_other),
                R.drawable.bg_list_selector, IMenu.ALIQUOT_DAOCHU_OTHER);
        arrayReadBound.add(daochu);
        arrayReadBound.add(save);

        return arrayReadBound;
    }

    /**
     * Rename keeps id 3 whether setted is true or false; only its background and text color
     * change. With setted false it gets listbackground_normal_plus and the tertiary color instead
     * of the selector and the primary color. Delete (1) and clear (2) always follow it.
     */
    public final static ArrayList<Aliquot> initAliquotMenuNote(boolean setted) {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        if (setted) {
            Aliquot noteName = new Aliquot(R.drawable.bg_list_plus_selector, APP.getString(R.string.notes_rename),
                    MENU_ID_THIRD, APP.getResources().getColor(R.color.color_common_text_primary));
            arrayReadBound.add(noteName);
        } else {
            Aliquot markName = new Aliquot(R.drawable.listbackground_normal_plus, APP.getString(R.string.notes_rename),
                    MENU_ID_THIRD, APP.getResources().getColor(R.color.color_common_text_tertiary));
            arrayReadBound.add(markName);
        }

        Aliquot daochu = new Aliquot(R.drawable.bg_list_plus_selector, APP.getString(R.string.notes_delete), MENU_ID_FIRST,
                APP.getResources().getColor(R.color.color_common_text_primary));
        Aliquot save = new Aliquot(R.drawable.bg_list_selector, APP.getString(R.string.notes_clear),
                MENU_ID_SECOND, APP.getResources().getColor(R.color.color_common_text_primary));
        arrayReadBound.add(daochu);
        arrayReadBound.add(save);

        return arrayReadBound;
    }

    /**
     * Two tabs with no background: background color with id 3 and font color with id 1. Their text
     * color comes from APP.mITheme.loadColor rather than getResources, so it follows the current
     * theme object.
     */
    public final static ArrayList<Aliquot> initReadCustomTab() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        
        Aliquot background = new Aliquot(APP.getString(R.string.read_custom_bgColor),
                0,3);
        Aliquot font = new Aliquot(APP.getString(R.string.read_custom_fontColor),
                0,1);
        background.mAliquotColor = APP.mITheme.loadColor(R.color.color_common_text_secondary);
        font.mAliquotColor = APP.mITheme.loadColor(R.color.color_common_text_secondary);

        arrayReadBound.add(background);
        arrayReadBound.add(font);
        return arrayReadBound;
    }



    /**
     * Gives the same choices as initLocalBookMenu as Aliquot rows with the matching ids 1, 2, 3.
     * Add-to-shelf is only present when isAlready is false, and it is appended before rename and
     * delete even though it is built after them.
     */
    public final static ArrayList<Aliquot> initAliquotMenuLocal( boolean isAlready) {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        Aliquot rename = new Aliquot(APP.getString(R.string.local_item_rename),
                R.drawable.bg_list_plus_selector, MENU_ID_SECOND);

        Aliquot delete = new Aliquot(APP.getString(R.string.local_item_delete),
                R.drawable.bg_list_selector, MENU_ID_THIRD);

        if (!isAlready) {
            Aliquot addDirectory = new Aliquot(APP.getString(R.string.local_item_addshelf),
                    R.drawable.bg_list_plus_selector, MENU_ID_FIRST);
            arrayReadBound.add(addDirectory);
        }

        arrayReadBound.add(rename);
        arrayReadBound.add(delete);

        return arrayReadBound;
    }

    /**
     * A single delete row with MENU_ID_FIRST, whose value 1 matches
     * MENU_ID_BOOKLIST_COMMENT_DELETE.
     */
    public final static ArrayList<Aliquot> initAliquotMenuBookListComment() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();

        Aliquot delete = new Aliquot(APP.getString(R.string.local_item_delete),
                R.drawable.bg_list_selector, MENU_ID_FIRST);

        arrayReadBound.add(delete);

        return arrayReadBound;
    }



    /**
     * Builds the same two entries and ids as initAliquotDAOCHU, as new objects on each call.
     */
    public final static ArrayList<Aliquot> initAliquotDAOCHUByCloud() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot daochu = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_local),
                R.drawable.bg_list_plus_selector, IMenu.ALIQUOT_DAOCHU_LOCAL);
        Aliquot save = new Aliquot(APP.getString(R.string.cloud_my_notebook_daochu_other),
                R.drawable.bg_list_selector, IMenu.ALIQUOT_DAOCHU_OTHER);
        arrayReadBound.add(daochu);
        arrayReadBound.add(save);
        return arrayReadBound;
    }




    /**
     * One row with ALIQUOT_DWONLOAD_UNINSTALL (5). initAliquotPluginUninstall below returns the
     * same id with different text.
     */
    public final static ArrayList<Aliquot> initAliquotDownloadUninstall() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot Uninstall = new Aliquot(APP.getString(R.string.market_delete_file),
                R.drawable.bg_list_plus_selector, ALIQUOT_DWONLOAD_UNINSTALL);
        arrayReadBound.add(Uninstall);

        return arrayReadBound;
    }

    /**
     * One cancel row with ALIQUOT_DWONLOAD_CANCEL (6), which has the same value as
     * ALIQUOT_DAOCHU_OTHER.
     */
    public final static ArrayList<Aliquot> initAliquotDownloadCancel() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot cancel = new Aliquot(APP.getString(R.string.cancel_download),
                R.drawable.bg_list_plus_selector, ALIQUOT_DWONLOAD_CANCEL);
        arrayReadBound.add(cancel);
        return arrayReadBound;
    }

    public final static ArrayList<Aliquot> initAliquotPluginUninstall() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot Uninstall = new Aliquot(APP.getString(R.string.plugin_uninstall),
                R.drawable.bg_list_plus_selector, ALIQUOT_DWONLOAD_UNINSTALL);
        arrayReadBound.add(Uninstall);

        return arrayReadBound;
    }

    /**
     * Four rows in id order 1 to 4: clear cache, back up, restore, reset to defaults. All of them
     * use bg_list_plus_selector.
     */
    public final static ArrayList<Aliquot> initModuleAboutBackUp() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot cache = new Aliquot(APP.getString(R.string.setting_cache_clean),
                R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_CLEAR_CACHE);

        Aliquot backUp = new Aliquot(APP.getString(R.string.setting_soft_backUp),
                R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_BACKUP);


        Aliquot recovery = new Aliquot(APP.getString(R.string.setting_soft_recovery),
                R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_RESTORE);

        Aliquot defResume = new Aliquot(APP.getString(R.string.setting_data_reset),
                R.drawable.bg_list_plus_selector, MENU_ID_ABOUT_RESTORE_DEF);



        arrayReadBound.add(cache);
        arrayReadBound.add(backUp);
        arrayReadBound.add(recovery);
        arrayReadBound.add(defResume);
        return arrayReadBound;
    }

    /**
     * Take-photo and pick-local rows with ids 1 and 2. UPLOAD_ICON_AVATAR_FRAME is not part of
     * this list.
     */
    public final static ArrayList<Aliquot> initIconButton() {
        ArrayList<Aliquot> arrayReadBound = new ArrayList<>();
        Aliquot take_photo = new Aliquot(APP.getString(R.string.upload_icon_take_photo),
                R.drawable.bg_list_plus_selector, UPLOAD_ICON_PHOTOGRAPH);
        Aliquot take_local = new Aliquot(APP.getString(R.string.upload_icon_take_local),
                R.drawable.bg_list_plus_selector, UPLOAD_ICON_PHOTOLOCAL);

        arrayReadBound.add(take_photo);
        arrayReadBound.add(take_local);
        return arrayReadBound;
    }

    /**
     * A single left-side button whose badgeCount holds UPLOAD_REELECT (0). Its label is the plain
     * resource string with no HTML formatting.
     */
    public final static List<ShelfMenuItem> initIconEditReelect() {
        List<ShelfMenuItem> list = new ArrayList<>();
        ShelfMenuItem reelect = new ShelfMenuItem();
        reelect.badgeCount = UPLOAD_REELECT;
        reelect.iconRes = R.drawable.btn_left_selector;
        reelect.label = APP.getString(R.string.upload_icon_edit_reelect);
        list.add(reelect);
        return list;
    }

    /**
     * The OK text is wrapped in a font tag and parsed by file2ShelfHTML, which makes the label a
     * colored Spanned. Because the text goes through String.format first, any % in the OK string
     * must be a valid conversion.
     */
    public final static List<ShelfMenuItem> initIconEditEnter() {
        List<ShelfMenuItem> list = new ArrayList<>();
        ShelfMenuItem reelect = new ShelfMenuItem();
        reelect.badgeCount = UPLOAD_ENTER;
        reelect.iconRes = R.drawable.btn_right_selector;
        String btn_ok = "<font color=\"#e8554d\">" +
                        APP.getString(R.string.btn_ok) +
                        "</font>";
        reelect.label = file2ShelfHTML(btn_ok, 0);
        list.add(reelect);
        return list;
    }


    /**
     * A single delete entry reusing MENU_ID_LOCAL_DELETE (3) and the settings icon, the same entry
     * that initMessageMenu builds.
     */
    public final static ArrayList<MenuItem> initWifiMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem delete = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting,
                MENU_ID_LOCAL_DELETE);
        arrayReadBound.add(delete);

        return arrayReadBound;
    }

    /**
     * Catalog and settings use the notebook ids 20 and 21, while brightness (3) and night mode
     * (14) reuse the reading-menu ids, so shared handlers for those two work unchanged.
     */
    public final static ArrayList<MenuItem> initNotebookMenu() {
        ArrayList<MenuItem> arrayReadBound = new ArrayList<>();
        MenuItem menuContent = new MenuItem(APP.getString(R.string.cartoon_menu_cata_text),
                R.drawable.icon_item_directory, MENU_ID_NOTEBOOK_CATALOG);
        MenuItem menuBright = new MenuItem(APP.getString(R.string.dialog_menu_read_bright),
                R.drawable.icon_item_bright, MENU_ID_READ_BRIGHT);
        MenuItem menuMode = new MenuItem(APP.getString(R.string.menu_setting_read_mode_night),
                R.drawable.menu_night_icon, MENU_ID_READ_MODE);
        MenuItem menuSetting = new MenuItem(APP.getString(R.string.dialog_menu_read_setting),
                R.drawable.icon_item_setting, MENU_ID_NOTEBOOK_SETTING);

        arrayReadBound.add(menuContent);
        arrayReadBound.add(menuBright);
        arrayReadBound.add(menuMode);
        arrayReadBound.add(menuSetting);

        return arrayReadBound;
    }

    /**
     * Unlike the other builders this method is not final. It returns a one-entry delete list with
     * MENU_ID_LOCAL_DELETE (3).
     */
    public static ArrayList<MenuItem> initMessageMenu() {
        ArrayList<MenuItem> list = new ArrayList<>();
        MenuItem delete = new MenuItem(APP.getString(R.string.local_item_delete), R.drawable.icon_item_setting,
                MENU_ID_LOCAL_DELETE);
        list.add(delete);
        return list;
    }
}
