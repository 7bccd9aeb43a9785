/*
 * Keeps the activity entry for the "mine" page in SPHelperTemp. requestActivity fetches the
 * discover index, and parseActivities stores the focus id, description and link of the items
 * titled 活动. getActivityBundle reads those values back for display. Changes are announced with app
 * message 910031, and a stored version of -1 means there is no activity.
 */
package mine;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.DiscoverUrls;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

public class MineActivityHelper
{
    /**
     * The three mineAct keys hold the latest focus id (-1 when there is none), the description and
     * the link. A non-empty description is what getActivityBundle reports as new.
     */
    private static final String KEY_VERSION = "mineActVersion";
    private static final String KEY_DESC = "mineActDesc";
    private static final String KEY_URL = "mineActUrl";
    /**
     * In this class the key is only read, by hasRedPoint, with false as the default.
     */
    private static final String KEY_RED_POINT = "sp_key_act_menu_red_point_config";
    private static boolean requesting = false;

    public MineActivityHelper()
    {
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Requests the discover index with type=2 and stores the 活动 entry. Every HTTP event is
     * forwarded to the listener with optionalParams. Types 0 and 5 clear requesting, and only 5
     * parses the body.
     */
    public static void requestActivity(final PluginRely.IPluginHttpListener listener, final Object... optionalParams)
    {
        if (requesting)
            return;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpChannelListener()
        {
            {
                // Always false; only references Predicate
                if (Boolean.FALSE)
                {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onHttpEvent(HttpRequestTask request, int type, Object data)
            {
                switch (type)
                {
                    case 0:
                        requesting = false;
                        break;
                    case 5:
                        requesting = false;
                        parseActivities((String) data, false);
                        break;
                }
                if (listener != null)
                    listener.onHttpEvent(type, data, optionalParams);

            }
        });

        // The response comes back through the listener above. Type 5 carries the body as a String,
        // which parseActivities reads.
        httpChannel.loadWithCache(buildUrl(), 2, 1);
    }

    private static String buildUrl()
    {
        String url = DiscoverUrls.DISCOVER_INDEX_URL;
        url = url + "&type=2";
        return URL.appendURLParamNoSign(url);
    }

    /**
     * Returns true whenever the JSON parses, whatever it holds. An empty item list wipes all three
     * values and notifies. Otherwise each 活动 item with a focus overwrites the stored version, and
     * the url when it is non-empty, so when there are several such items the last one wins. A
     * JSONCodeException is shown as a toast unless short_time is set; other exceptions are only
     * logged.
     */
    private static boolean parseActivities(String json, boolean short_time)
    {
        try
        {
            DiscoverItems items = new DiscoverItems(json);
            if (items.items.size() == 0)
            {
                SPHelperTemp.getInstance().setInt(KEY_VERSION, -1);
                SPHelperTemp.getInstance().setString(KEY_URL, "");
                SPHelperTemp.getInstance().setString(KEY_DESC, "");
                notifyMineChanged();
            }
            else
            {
                for (int i = 0; i < items.items.size(); ++i)
                {
                    LineItemData itemdata = items.items.get(i);
                    if (itemdata == null || TextUtils.isEmpty(itemdata.title) || !itemdata.title.equals("活动") || itemdata.focus == null)
                        continue;

                    // A newer activity replaces the description, or empties it, and notifies.
                    // Otherwise an existing description is only refreshed, so one emptied by
                    // clearDescAndNotify stays empty until a newer activity arrives.
                    if (hasNewerActivity(itemdata))
                    {
                        if (!TextUtils.isEmpty(itemdata.focus.paper))
                            SPHelperTemp.getInstance().setString(KEY_DESC, itemdata.focus.paper);
                        else
                            SPHelperTemp.getInstance().setString(KEY_DESC, "");
                        notifyMineChanged();
                    }
                    else if (!TextUtils.isEmpty(SPHelperTemp.getInstance().getString(KEY_DESC, ""))
                            && !TextUtils.isEmpty(itemdata.focus.paper))
                    {
                        SPHelperTemp.getInstance().setString(KEY_DESC, itemdata.focus.paper);
                    }
                    // The version is stored even when it did not rise. For example, with 12
                    // stored, an incoming 9 is not newer, yet 9 replaces 12.
                    SPHelperTemp.getInstance().setInt(KEY_VERSION, itemdata.focus.focusId);
                    if (!TextUtils.isEmpty(itemdata.url))
                        SPHelperTemp.getInstance().setString(KEY_URL, itemdata.url);
                }
            }
            return true;
        }
        catch (JSONCodeException e)
        {
            LOG.E("log", e.getMessage());
            if (!short_time)
                APP.showToast(e.getMessage());
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }
        return false;
    }

    /**
     * Newer means a focus id of 0, nothing stored yet (-1), or a strictly larger id. With 7
     * stored, 8 is newer, 7 is not, and 0 always is.
     */
    private static boolean hasNewerActivity(LineItemData itemdata)
    {
        int lastVersion = SPHelperTemp.getInstance().getInt(KEY_VERSION, -1);
        return itemdata.focus.focusId == 0 || lastVersion == -1 || itemdata.focus.focusId > lastVersion;
    }

    private static void notifyMineChanged()
    {
        APP.sendMessage(910031, null);
    }

    public static boolean hasRedPoint()
    {
        return SPHelperTemp.getInstance().getBoolean(KEY_RED_POINT, false);
    }

    public static void clearDescAndNotify()
    {
        clearDesc();
        APP.sendMessage(910031, null);
    }

    private static void clearDesc()
    {
        SPHelperTemp.getInstance().setString(KEY_DESC, "");
    }

    /**
     * Returns null until an activity has been stored. hasNew is true exactly when a description is
     * stored, so clearing the description turns the flag off while the url stays.
     */
    public static Bundle getActivityBundle()
    {
        int version = SPHelperTemp.getInstance().getInt(KEY_VERSION, -1);
        String desc = SPHelperTemp.getInstance().getString(KEY_DESC, "");
        String url = SPHelperTemp.getInstance().getString(KEY_URL, "");
        if (version == -1)
            return null;
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("desc", desc);
        bundle.putBoolean("hasNew", !TextUtils.isEmpty(desc));
        return bundle;
    }
}
