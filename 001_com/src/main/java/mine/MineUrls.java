/*
 * Holds the endpoint addresses used by the "mine" tab. Each is built when the class is initialised
 * by appending a path and query to URL.URL_BASE_PHP. MineDataFetcher posts to MY_TAB_URL and also
 * derives its cache file name from it. RED_POINT_KEY is a plain key string, not an address.
 */
package mine;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.app.URL;

public class MineUrls
{
    public static final String RED_POINT_KEY = "me_red_point";
    public static final String MY_TAB_URL = URL.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";
    public static final String ASSETS_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Assets";
    public static final String GIFT_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_GiftCenter.Index";
    public static final String VIP_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Index";
    public static final String SVIP_URL = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Svip.Index&source=client";
    public static final String RECHARGE_URL = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=Recharge.Index";
    public static final String PREFER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Personality.Prefer";
    public static final String POINTS_TO_GRADING_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Grading.PointsToGrading";

    public MineUrls()
    {
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
}
