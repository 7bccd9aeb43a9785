/*
 * Flags magazines with new issues on the bookshelf, driven by a config that the server sends.
 * applyConfig stores four preference values in SPHelperTemp, and startUpdateCheck reads them back.
 * startUpdateCheck then asks an UpdateItemProvider for candidate items and posts their ids as
 * JSON. On a response, the "magazine" entries are parsed, and each reported version is compared
 * with the highest vid in the locally stored chapter list for that magazine. The items list used
 * for the request is kept in a field so the response handler can map a magazine id back to its
 * book. cancel clears that list and sets a flag that stops later database writes.
 */
package com.torbedor.iReader.read.chap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookUpdateChecker {

    /**
     * Preference keys that applyConfig writes, clearConfig resets, and the getters read back when
     * a check starts.
     */
    private static final String MAX_NUM_KEY = "BookUpdateCheckMaxNum";
    private static final String URL_KEY = "BookUpdateCheckURL";
    private static final String FLAG_KEY = "BookUpdateCheckFlag";
    private static final String MAGAZINE_URL_KEY = "BookUpdateCheckMagicUpdateURL";

    /**
     * The request in flight. It is cancelled and replaced on every startUpdateCheck, and it is
     * null after releaseChannel.
     */
    private HttpChannel channel;
    private UpdateItemProvider provider;
    /**
     * The candidates sent in the last request. findBookIdByMagicId searches them while the
     * response is processed, so they must stay set until then.
     */
    private ArrayList<BookUpdateItem> items;
    /**
     * Once cancel sets this flag, nothing in the class resets it, so this instance never writes
     * updates again.
     */
    private boolean cancelled = false;

    public BookUpdateChecker() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Returns the magazine-specific update check endpoint.
     */
    public static final String getMagazineUpdateUrl() {
        // Gives "" when no config was saved or the last config was rejected, because clearConfig
        // writes "" here.
        return SPHelperTemp.getInstance().getString(MAGAZINE_URL_KEY, "");
    }

    /**
     * Keeps the config only when "flag" equals "y" in any case. Any other flag, or malformed JSON,
     * clears all four keys. For example, {"flag":"Y","maxNum":20,"url":"u"} saves 20, "u" and "Y",
     * while {"flag":"n"} disables startUpdateCheck.
     */
    public void applyConfig(String raw) {
        if (StringUtil.isEmpty(raw)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(raw);
            String flag = json.optString("flag");
            if (!flag.equalsIgnoreCase("y")) {
                clearConfig();
                return;
            }
            int maxNum = json.optInt("maxNum", 0);
            String url = json.optString("url", "");
            JSONObject mOpt = json.optJSONObject("magazine");
            // A missing "magazine" object stores "", which overwrites any earlier magazine URL.
            String magazineUrl = mOpt == null ? "" : mOpt.optString("updateUrl", "");
            saveMagazineUpdateUrl(magazineUrl);
            saveConfig(maxNum, url, flag);
        } catch (JSONException e) {
            LOG.e(e);
            clearConfig();
        }
    }

    public void startUpdateCheck(UpdateItemProvider provider) {
        // Any earlier request is cancelled first, even when this call then returns without
        // posting.
        releaseChannel();
        String targetUrl = getUpdateUrl();
        if (!isEnabled()) {
            return;
        }
        // The provider must be set before buildUpdateRequest, which returns "" without it.
        this.provider = provider;
        String payload = buildUpdateRequest();
        if (StringUtil.isEmpty(payload) || StringUtil.isEmpty(targetUrl)) {
            return;
        }
        // The JSON text goes after "ids=" as is, without URL encoding.
        String body = "ids=" + payload;
        channel = new HttpChannel();
        channel.setListener(new HttpChannelListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object param) {
                // Only event 5 is acted on, with its param taken as the response string. Every
                // other event is ignored, so a failed request writes nothing.
                if (event != 0 && event == 5) {
                    parseUpdateResponse((String) param);
                }
            }
        });
        try {
            channel.postBytes(targetUrl, body.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    /**
     * A response still being handled stops at the next cancelled check in applyMagicUpdate.
     */
    public void cancel() {
        releaseChannel();
        items = null;
        cancelled = true;
    }

    /**
     * Continues only when "code" is "0"; any other code returns before processItems runs. Entries
     * with a missing or zero id are skipped, and a missing vId becomes version 0. After a
     * JSONException, the items parsed so far are still processed.
     */
    private void parseUpdateResponse(String raw) {
        ArrayList<BookUpdateItem> updateList = new ArrayList<>();
        if (!StringUtil.isEmpty(raw)) {
            try {
                JSONObject json = new JSONObject(raw);
                String code = json.optString("code", "");
                if (!code.equals("0")) {
                    return;
                }
                JSONObject body = json.optJSONObject("body");
                if (body != null) {
                    body.optJSONArray("ebk3");
                    JSONArray mOpt = body.optJSONArray("magazine");
                    int count = mOpt == null ? 0 : mOpt.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject mItem = mOpt.getJSONObject(i);
                        int id = mItem.optInt("id", 0);
                        int version = mItem.optInt("vId", 0);
                        if (id == 0) {
                            continue;
                        }
                        BookUpdateItem item = new BookUpdateItem();
                        item.version = version;
                        item.updateType = BookUpdateItem.UpdateType.MAGIC;
                        item.putValue("magicId", id);
                        updateList.add(item);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        processItems(updateList);
    }

    /**
     * Dispatches by type. Only MAGIC items have an action; all other types are skipped.
     */
    private void processItems(ArrayList<BookUpdateItem> updateList) {
        int count = updateList == null ? 0 : updateList.size();
        for (int i = 0; i < count; i++) {
            BookUpdateItem item = updateList.get(i);
            switch (item.updateType) {
                case MAGIC:
                    applyMagicUpdate(item);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts as updated when the server version is above the highest local vid. For example, vId
     * 12 against a local maximum of 10 stores mNewChapCount 12, while vId 10 resets it to 0. The
     * book row is written in both cases, but only a real update marks the cloud bookshelf data
     * stale.
     */
    private void applyMagicUpdate(BookUpdateItem item) {
        if (cancelled) {
            return;
        }
        int magicId = item.getValue("magicId");
        if (magicId == -1) {
            return;
        }
        // A missing or invalid local list gives 0, so any positive server version counts as an
        // update.
        int maxCount = getMaxChapterCount(magicId);
        boolean updated = item.version > maxCount;
        // The book is found through the request items. A result of 0 means no match, or items
        // cleared by cancel, and processing stops.
        int version = findBookIdByMagicId(magicId);
        if (version == 0) {
            return;
        }
        BookItem bookItem = DBAdapter.getInstance().queryBookID(version);
        if (bookItem == null) {
            return;
        }
        bookItem.mNewChapCount = updated ? item.version : 0;
        DBAdapter.getInstance().updateBook(bookItem);
        if (!updated) {
            return;
        }
        // Checked again so that a cancel arriving after the database write still suppresses the
        // stale mark.
        if (cancelled) {
            return;
        }
        CloudBookshelfSync.getInstance().markDataStale();
    }

    /**
     * Linear search for a MAGIC item whose magicId matches, returning that item's chapterIndex. It
     * returns 0 when items is null or nothing matches.
     */
    private int findBookIdByMagicId(int magicId) {
        int count = items == null ? 0 : items.size();
        for (int i = 0; i < count; i++) {
            BookUpdateItem item = items.get(i);
            if (item.updateType == BookUpdateItem.UpdateType.MAGIC && item.getValue("magicId") == magicId) {
                return item.chapterIndex;
            }
        }
        return 0;
    }

    /**
     * Returns the largest numeric vid in the chapter list that ChapListUpdater loads locally. It
     * returns 0 when there is no list or resultCode is not "0". An empty vid counts as 0, and a
     * non-numeric vid throws NumberFormatException to the caller.
     */
    private int getMaxChapterCount(int bid) {
        ChapListUpdater updater = new ChapListUpdater();
        ChapListUpdater.ChapListParser parser = updater.loadLocal(bid);
        if (parser == null) {
            return 0;
        }
        if (StringUtil.isEmpty(parser.resultCode) || !parser.resultCode.equals("0")) {
            return 0;
        }
        int count = parser.books == null ? 0 : parser.books.size();
        int maxCount = 0;
        for (int i = 0; i < count; i++) {
            BookItem2 item = parser.books.get(i);
            int count2 = StringUtil.isEmpty(item.vid) ? 0 : Integer.parseInt(item.vid);
            if (maxCount < count2) {
                maxCount = count2;
            }
        }
        return maxCount;
    }

    private String buildUpdateRequest() {
        if (provider == null) {
            return "";
        }
        // Stored in the field so the response handler can map ids back to books.
        items = provider.provideItems(getMaxNum());
        int count = items == null ? 0 : items.size();
        if (count == 0) {
            return "";
        }
        JSONObject json = new JSONObject();
        JSONArray ebkArray = new JSONArray();
        JSONArray magazineArray = new JSONArray();
        // For example, an EBK3 item with chapterIndex 5 plus a MAGIC item with magicId 7 gives
        // {"ebk3":[5],"magazine":[7]}. A magicId of -1 is left out because continue skips to the
        // next loop pass.
        for (int i = 0; i < count; i++) {
            BookUpdateItem item = items.get(i);
            switch (item.updateType) {
                case EBK3:
                    ebkArray.put(item.chapterIndex);
                    break;
                case MAGIC:
                    int magicId = item.getValue("magicId");
                    if (magicId == -1) {
                        continue;
                    }
                    magazineArray.put(magicId);
                    break;
                default:
                    break;
            }
        }
        try {
            json.put("ebk3", ebkArray);
            json.put("magazine", magazineArray);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return json.toString();
    }

    /**
     * With no channel, this only resets the field.
     */
    private void releaseChannel() {
        if (channel != null) {
            channel.cancelCall();
        }
        channel = null;
    }

    /**
     * Enabled only while the stored flag equals "y" ignoring case. clearConfig stores "", which
     * disables the check.
     */
    private boolean isEnabled() {
        String flag = SPHelperTemp.getInstance().getString(FLAG_KEY, "");
        return flag.equalsIgnoreCase("y");
    }

    private String getUpdateUrl() {
        return SPHelperTemp.getInstance().getString(URL_KEY, "");
    }

    private int getMaxNum() {
        return SPHelperTemp.getInstance().getInt(MAX_NUM_KEY, 0);
    }

    private void clearConfig() {
        SPHelperTemp.getInstance().setInt(MAX_NUM_KEY, 0);
        SPHelperTemp.getInstance().setString(URL_KEY, "");
        SPHelperTemp.getInstance().setString(FLAG_KEY, "");
        SPHelperTemp.getInstance().setString(MAGAZINE_URL_KEY, "");
    }

    private void saveMagazineUpdateUrl(String magazineUrl) {
        SPHelperTemp.getInstance().setString(MAGAZINE_URL_KEY, magazineUrl);
    }

    /**
     * The magazine URL is saved separately, before this, by saveMagazineUpdateUrl.
     */
    private void saveConfig(int maxNum, String url, String flag) {
        SPHelperTemp.getInstance().setInt(MAX_NUM_KEY, maxNum);
        SPHelperTemp.getInstance().setString(URL_KEY, url);
        SPHelperTemp.getInstance().setString(FLAG_KEY, flag);
    }
}
