/*
 * Turns reader, bookshelf, recommendation and popup interactions into analytics show, click and
 * expose events. All methods are static and keep no state. Each one builds a fresh EventMapData
 * with page fields, click-resource fields, optional block fields or ExposeBlock/BlockRes lists and
 * an ext map, then hands it to Util.showEvent, clickEvent or exposeEvent. The exceptions are the
 * two common-event methods, which fill a plain key map and call BEvent directly. The similar-book
 * methods derive page_key, and all but clickRecReason also the block name, from the book's parent
 * id, so they all dereference their book argument. putAdSource only adds an ad source entry to a
 * caller's map and sends nothing.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.bookshelf.rec.bean.ShelfRecBookData;
import com.torbedor.iReader.chaprec.ChapterRec;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookEventReporter {
    public BookEventReporter() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 公共事件--打开页面
     *
     * @param page_type
     * @param page_name
     * @param page_key
     * @param cli_res_type
     * @param block_name
     */
    public static void showCommonEvent(String page_type, String page_name, String page_key, String cli_res_type, String block_name) {
        // Keys are written by hand here rather than through EventMapData, and the map goes
        // straight to BEvent.showEvent with true and a null third argument, matching how
        // clickCommonEvent sends clicks.
        Map<String, String> data = new ArrayMap<>();
        //页面类型
        data.put("page_type", page_type);
        //页面名称
        data.put("page_name", page_name);
        //页面ID
        data.put("page_key", page_key);
        //点击资源类型
        data.put("cli_res_type", cli_res_type);
        //点击资源ID
        data.put("cli_res_id", block_name);
        // The block_name argument was stored under the cli_res_id key above, so no separate block
        // key is sent by this method.
        BEvent.showEvent(data, true, null);
    }

    /**
     * 公共事件--点击
     *
     * @param page_type
     * @param page_name
     * @param page_key
     * @param cli_res_type
     */
    public static void clickCommonEvent(String page_type, String page_name, String page_key, String cli_res_type,
                                        String cli_res_id) {
        // Same key layout as showCommonEvent, but cli_res_id receives the cli_res_id argument and
        // the map is sent as a click.
        Map<String, String> data = new ArrayMap<>();
        //页面类型
        data.put("page_type", page_type);
        //页面名称
        data.put("page_name", page_name);
        //页面ID
        data.put("page_key", page_key);
        //点击资源类型
        data.put("cli_res_type", cli_res_type);
        //点击资源ID
        data.put("cli_res_id", cli_res_id);
        BEvent.clickEvent(data, true, null);
    }

    /**
     * 阅读提醒-弹窗曝光
     */
    public static void showRestReminderExpose(String page_name, String bid) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";//页面类型
        // A null or empty page_name is sent as an empty string, while bid is passed through
        // unchanged, so a null bid reaches page_key as null.
        eventMapData.page_name = TextUtils.isEmpty(page_name) ? "" : page_name;//页面名称
        eventMapData.page_key = bid;//页面ID
        eventMapData.cli_res_type = "expose";//点击资源类型
        // The popup is reported as one block whose only non-empty field is its fixed name; id,
        // type and pos are blank strings.
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "休息提醒";
        block.type = "";
        block.pos = "";
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(block);
        Util.showEvent(eventMapData);
    }

    /**
     * 阅读提醒-我知道了
     */
    public static void clickKnowEvent(String page_name, String bid, String type) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";//页面类型
        // Unlike showRestReminderExpose, page_name is not normalised here, so a null page_name
        // stays null.
        eventMapData.page_name = page_name;//页面名称
        eventMapData.page_key = bid;//页面ID
        eventMapData.cli_res_type = "know";//点击资源类型
        // ext always carries the type key, even when type is null or empty; clickBookshelfEvent,
        // by contrast, leaves ext out in that case.
        Map ext = new ArrayMap();
        ext.put("type", type);
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    /**
     * 阅读偏好页--点击
     *
     * @param cli_res_type 资源类型
     */
    public static void clickReadPreferEvent(String cli_res_type, String entry) {
        EventMapData eventMapData = new EventMapData();
        // No page_key is set for this page, and entry is always placed in ext whatever its value.
        eventMapData.page_type = "read_prefer";
        eventMapData.page_name = "阅读偏好页面";
        eventMapData.cli_res_type = cli_res_type;
        Map<String, String> ext = new ArrayMap<>();
        ext.put("entry", entry);
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    /**
     * 书架--点击
     *
     * @param cli_res_type
     * @param cli_res_id
     * @param cli_res_name
     */
    public static void clickBookshelfEvent(String cli_res_type, String cli_res_id, String cli_res_name,
                                           String block_type, String block_name, String type) {
        EventMapData data = new EventMapData();
        data.page_type = "bookshelf";//页面类型，书架页
        data.page_name = "书架页";//页面名称
        data.cli_res_type = cli_res_type;
        data.cli_res_id = cli_res_id;
        data.cli_res_name = cli_res_name;
        data.block_type = block_type;
        data.block_name = block_name;
        // ext is only attached when type is non-empty, so a null or empty type leaves data.ext at
        // its default.
        if (!TextUtils.isEmpty(type)) {
            Map ext = new ArrayMap();
            ext.put("type", type);
            data.ext = ext;
        }
        Util.clickEvent(data);
    }

    /**
     * 降价提醒-点击
     *
     * @param cli_res_type
     * @param cli_res_id
     * @param cli_res_name
     */
    public static void clickReducePrice(String cli_res_type, String cli_res_id, String cli_res_name) {
        EventMapData eventMapData = new EventMapData();
        // Flat click with no block and no ext; all three resource fields come straight from the
        // caller.
        eventMapData.page_type = "reduce_price";
        eventMapData.page_name = "降价提醒";
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_id = cli_res_id;
        eventMapData.cli_res_name = cli_res_name;
        Util.clickEvent(eventMapData);
    }

    /**
     * 降价提醒-弹窗曝光
     *
     * @param page_name
     * @param sid
     * @param shopInfo
     */
    public static void showDigestExpose(String page_name, String sid, SignData.SignTip shopInfo) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "digest";//页面类型
        eventMapData.page_name = TextUtils.isEmpty(page_name) ? "" : page_name;//页面名称
        eventMapData.page_key = sid;//页面ID
        eventMapData.cli_res_type = "expose";//点击资源类型
        // Without shopInfo the event is still sent, but no blocks list is assigned.
        if (shopInfo != null) {
            ExposeBlock block = new ExposeBlock();
            // A tipId of "-1" is sent as an empty id; any other value, null included, is copied as
            // it is.
            block.id = TextUtils.equals(shopInfo.tipId, "-1") ? "" : shopInfo.tipId;
            block.name = "降价提醒";
            block.type = "link";
            block.pos = "";
            eventMapData.blocks = new ArrayList<>();
            eventMapData.blocks.add(block);
        }
        Util.showEvent(eventMapData);
    }

    /**
     * 降价书籍-弹窗曝光
     *
     * @param cli_res_id 书id
     */
    public static void showDiscountBookExpose(String cli_res_id, String pos) {
        // Reported as a flat bookshelf show event naming the discounted book by id in cli_res_id,
        // not as an ExposeBlock with resources.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架页";
        eventMapData.cli_res_type = "expose";
        eventMapData.cli_res_id = cli_res_id;
        eventMapData.cli_res_name = "降价书籍";
        Util.showEvent(eventMapData);
    }

    /**
     * 更换封面-点击
     */
    public static void clickChangeCover(String cli_res_type, String bid) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "change_cover";
        eventMapData.page_name = "更换封面";
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_id = bid;
        // The ext type is fixed to edit whatever cli_res_type the caller passes.
        Map<String, String> ext = new ArrayMap<>();
        ext.put("type", "edit");
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    /**
     * 阅读页退出
     *
     * @param bookId 书id
     */
    public static void clickReadingClose(String bookId, int type) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        // The book id goes into page_name and the numeric type into page_key as text; for example
        // type 2 gives page_key "2".
        eventMapData.page_name = bookId;
        eventMapData.page_key = String.valueOf(type);
        eventMapData.cli_res_type = "close";
        // ext is set to a fresh empty map rather than left at its default.
        eventMapData.ext = new ArrayMap();
        Util.clickEvent(eventMapData);
    }

    ///////////////////////////
    //////////书籍推荐///////////
    //////////////////////////
    /**
     * 相似免费书-弹窗曝光
     */
    public static void showSimilarBookExpose(String page_name, ChapterRec.LocalBookRecommendBean.BooksBean bookBean, ArrayMap<String, String> ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = page_name;
        // A non-zero parent book id selects the 猜你喜欢的书 variant: page_key becomes that id as text
        // (1024 gives "1024") and the block name switches. A parent id of 0 gives an empty
        // page_key and the 相似免费书 name. bookBean must be non-null here.
        if (bookBean.getParentBookId() != 0) {
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        eventMapData.cli_res_type = "expose";
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        if (bookBean.getParentBookId() != 0) {
            //并发id  模块名称为"猜你喜欢的书"
            block.name = "猜你喜欢的书";
        } else {
            block.name = "相似免费书";
        }
        block.type = "similar_book";
        block.pos = "";
        // The single block holds one resource of type bk carrying the book's id as text and its
        // title.
        List<BlockRes> blockRes = new ArrayList<>();
        {
            BlockRes res = new BlockRes();
            res.id = bookBean.getId() + "";
            res.name = bookBean.getTitle();
            res.type = "bk"; //曝光的是书
            res.pos = "";
            blockRes.add(res);
        }
        block.res = blockRes;
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(block);
        // A null ext leaves eventMapData.ext unset; otherwise the caller's map becomes the whole
        // ext.
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.showEvent(eventMapData);
    }

    /**
     * 点击-加入书架
     */
    public static void clickJoinBookshelf(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bookBean, ArrayMap<String, String> ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = pageName;
        // Same parent-id rule as showSimilarBookExpose, but the book is reported flat in
        // cli_res_id and cli_res_name instead of as a block resource.
        if (bookBean.getParentBookId() != 0) {
            //并发id
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        eventMapData.cli_res_type = "join_bookshelf";
        eventMapData.cli_res_id = bookBean.getId() + "";
        eventMapData.cli_res_name = bookBean.getTitle();
        eventMapData.block_type = "similar_book";
        if (bookBean.getParentBookId() != 0) {
            //并发id  模块名称为"猜你喜欢的书"
            eventMapData.block_name = "猜你喜欢的书";
        } else {
            eventMapData.block_name = "相似免费书";
        }
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }

    /**
     * 点击-更多
     */
    public static void clickSimilarMore(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bookBean, ArrayMap<String, String> ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = pageName;
        if (bookBean.getParentBookId() != 0) {
            //并发id
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        // The more button carries an empty id and the fixed label 更多; the book is read only for
        // its parent id.
        eventMapData.cli_res_type = "more";
        eventMapData.cli_res_id = "";
        eventMapData.cli_res_name = "更多";
        eventMapData.block_type = "similar_book";
        if (bookBean.getParentBookId() != 0) {
            //并发id  模块名称为"猜你喜欢的书"
            eventMapData.block_name = "猜你喜欢的书";
        } else {
            eventMapData.block_name = "相似免费书";
        }
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }


    /**
     * 点击-标签
     */
    public static void clickSimilarTag(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bookBean,
                                       ChapterRec.LocalBookRecommendBean.BooksBean.TagsBean tagsBean, String pos, ArrayMap<String, String> ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = pageName;
        if (bookBean.getParentBookId() != 0) {
            //并发id
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        eventMapData.cli_res_type = "tag";
        // A null or empty tag id is sent as an empty string; pos is the tag's position text
        // exactly as the caller gives it.
        eventMapData.cli_res_id = TextUtils.isEmpty(tagsBean.getId()) ? "" : tagsBean.getId();
        eventMapData.cli_res_name = tagsBean.getTitle();
        eventMapData.cli_res_pos = pos;
        eventMapData.block_type = "similar_book";
        if (bookBean.getParentBookId() != 0) {
            //并发id  模块名称为"猜你喜欢的书"
            eventMapData.block_name = "猜你喜欢的书";
        } else {
            eventMapData.block_name = "相似免费书";
        }
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }


    /**
     * 点击-书籍
     */
    public static void clickSimilarBook(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bookBean, ArrayMap<String, String> ext) {
        // Same fields as clickJoinBookshelf except cli_res_type, which is bk for a tap on the book
        // itself.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = pageName;
        if (bookBean.getParentBookId() != 0) {
            //并发id
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        eventMapData.cli_res_type = "bk";//这里点击的是书籍
        eventMapData.cli_res_id = bookBean.getId() + "";
        eventMapData.cli_res_name = bookBean.getTitle();
        eventMapData.block_type = "similar_book";
        if (bookBean.getParentBookId() != 0) {
            eventMapData.block_name = "猜你喜欢的书";//并发id  模块名称为"猜你喜欢的书"
        } else {
            eventMapData.block_name = "相似免费书";
        }
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }


    /**
     * 点击-推荐原因
     */
    public static void clickRecReason(String pageName, ChapterRec.LocalBookRecommendBean.BooksBean bookBean, ArrayMap<String, String> ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = pageName;
        if (bookBean.getParentBookId() != 0) {
            //并发id
            eventMapData.page_key = bookBean.getParentBookId() + "";
        } else {
            eventMapData.page_key = "";
        }
        eventMapData.cli_res_type = "rec_reason";
        // Reason id and reason text are copied from the book bean as they are.
        eventMapData.cli_res_id = bookBean.getRecReasonId();
        eventMapData.cli_res_name = bookBean.getRecReason();
        // Unlike the other similar-book methods, the block here is the book itself: block_type bk,
        // block_name the page name and block_id the book id. The block name does not depend on the
        // parent id.
        eventMapData.block_type = "bk";
        eventMapData.block_name = pageName;
        eventMapData.block_id = bookBean.getId() + "";
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }


    /**
     * 切换成功底部弹窗-曝光
     */
    public static void showSwitchSuccessWindow() {
        // Pairs with clickSwitchSuccessWindow. Both share page_type window, the same page name and
        // an empty page_key, and differ in cli_res_type (expose versus more) and in Util.showEvent
        // versus Util.clickEvent.
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "window";
        eventMapData.page_name = "切换成功底部弹窗";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "expose";
        Util.showEvent(eventMapData);
    }

    /**
     * 切换成功底部弹窗-点击
     */
    public static void clickSwitchSuccessWindow() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "window";
        eventMapData.page_name = "切换成功底部弹窗";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "more";
        Util.clickEvent(eventMapData);
    }

    /**
     * 补充广告来源
     */
    public static void putAdSource(Map<String, String> map, String id) {
        // A null map makes this a no-op.
        if (map == null) {
            return;
        }
        // When the factory returns no ad proxy, nothing is added to the map.
        AdProxy loader = ProxyFactory.createProxy(AdProxy.class);
        if (loader != null) {
            String source = loader.getPlayAdSource(id);
            // Only a non-null source is written. It overwrites any existing ad_source entry, and a
            // null source leaves the map unchanged.
            if (source != null) {
                map.put("ad_source", source);
            }
        }
    }

    /**
     * 书架推书-推荐书籍-点击
     */
    public static void clickShelfRecBook(ShelfRecBookData.BooksBean bookData) {
        // Null book data is ignored and no event is sent.
        if (bookData == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        // page_name is 书架 here, not the 书架页 used by clickBookshelfEvent, so the two kinds of
        // bookshelf event carry different page names.
        eventMapData.page_name = "书架";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "bk";
        eventMapData.cli_res_id = bookData.getId() + "";
        eventMapData.cli_res_name = bookData.getBookName();
        eventMapData.block_type = "rec_book";
        eventMapData.block_name = "书架推书卡片";
        eventMapData.block_pos = "";
        // All three shelf-recommendation clicks and clickSuperVButton use the two-argument
        // Util.clickEvent with false.
        Util.clickEvent(eventMapData, false);
    }

    /**
     * 书架推书-推荐书籍-阅读-点击
     */
    public static void clickShelfRecRead(ShelfRecBookData.BooksBean bookData) {
        if (bookData == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架";
        eventMapData.page_key = "";
        // Same card fields as clickShelfRecBook; only cli_res_type read marks the read button.
        eventMapData.cli_res_type = "read";
        eventMapData.cli_res_id = bookData.getId() + "";
        eventMapData.cli_res_name = bookData.getBookName();
        eventMapData.block_type = "rec_book";
        eventMapData.block_name = "书架推书卡片";
        eventMapData.block_pos = "";
        Util.clickEvent(eventMapData, false);
    }

    /**
     * 书架推书-推荐书籍-标签-点击
     */
    public static void clickShelfRecSection(ShelfRecBookData recSection) {
        if (recSection == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "sec";
        // A section click reports the section's resources id and recommend text in place of a
        // book.
        eventMapData.cli_res_id = recSection.getResourcesId() + "";
        eventMapData.cli_res_name = recSection.getRecommend();
        eventMapData.block_type = "rec_book";
        eventMapData.block_name = "书架推书卡片";
        eventMapData.block_pos = "";
        Util.clickEvent(eventMapData, false);
    }

    /**
     * 书架推书-推荐书籍-展示
     */
    public static void exposeShelfRecBook(ShelfRecBookData.BooksBean bookData) {
        if (bookData == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "expose";
        // One block for the recommendation card holding one bk resource; no res.pos is set, unlike
        // showSimilarBookExpose.
        ArrayList<ExposeBlock> blocks = new ArrayList<>();
        {
            ExposeBlock block = new ExposeBlock();
            block.id = "";
            block.name = "书架推书卡片";
            block.type = "rec_book";
            block.pos = "";
            List<BlockRes> blockRes = new ArrayList<>();
            {
                BlockRes res = new BlockRes();
                res.id = bookData.getId() + "";
                // Appending an empty string turns a null book name into the text "null".
                res.name = bookData.getBookName() + "";
                res.type = "bk";
                blockRes.add(res);
            }
            block.res = blockRes;
            blocks.add(block);
        }

        eventMapData.blocks = blocks;
        // Shelf-recommendation exposures go through Util.exposeEvent, not Util.showEvent.
        Util.exposeEvent(eventMapData);
    }


    /**
     * 书架推书-推荐书籍-标签-展示
     */
    public static void exposeShelfRecSection(ShelfRecBookData recSection) {
        if (recSection == null) {
            return;
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "expose";
        ArrayList<ExposeBlock> blocks = new ArrayList<>();
        {
            ExposeBlock block = new ExposeBlock();
            block.id = "";
            block.name = "书架推书卡片";
            block.type = "rec_book";
            block.pos = "";
            List<BlockRes> blockRes = new ArrayList<>();
            {
                BlockRes res = new BlockRes();
                // Same card block as exposeShelfRecBook, but the resource is the section, type
                // sec, with its resources id and recommend text. A null recommend becomes "null".
                res.id = recSection.getResourcesId() + "";
                res.name = recSection.getRecommend() + "";
                res.type = "sec";
                blockRes.add(res);
            }
            block.res = blockRes;
            blocks.add(block);
        }

        eventMapData.blocks = blocks;
        Util.exposeEvent(eventMapData);
    }

    /**
     * 超V插页-曝光
     */
    public static void showSuperVWindow() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "window";
        eventMapData.page_name = "超V章节插页提示弹窗";
        eventMapData.page_key = "";
        eventMapData.cli_res_type = "expose";
        // Sent through Util.exposeEvent with no block attached.
        Util.exposeEvent(eventMapData);
    }

    /**
     * 超V插页-点击
     */
    public static void clickSuperVButton() {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "window";
        eventMapData.page_name = "超V章节插页提示弹窗";
        // cli_res_type is window and no page_key is set, unlike showSuperVWindow, which sends an
        // empty one.
        eventMapData.cli_res_type = "window";
        eventMapData.cli_res_name = "超V按钮";
        Util.clickEvent(eventMapData, false);
    }
}
