/*
 * Shows the About screen: a version line plus a column of clickable rows that open agreement
 * pages, dial the support number, start network diagnosis or open debug fragments. One shared
 * listener dispatches clicks by comparing the clicked view with the stored row fields, so rows
 * must be looked up in onCreate before any click arrives. The two debug rows start hidden, and
 * onResume can reveal the plugin-info row. Agreement rows are hidden when LoginManager reports an
 * app id match.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.Line_SlideText;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.account.Login.model.LoginManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppFlags;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

public class ActivityAbout extends ActivityBase {

    private Line_SlideText legalProvisionItem;
    private Line_SlideText serviceHotlineItem;
    private Line_SlideText networkDiagnoseItem;
    private Line_SlideText privacyPolicyItem;

    private Line_SlideText dgConfigItem;
    private Line_SlideText dgViewItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The layout must be set before initVersionText and the findViewById calls, which all
            // read views from it.
            setContentView(R.layout.about);
            initVersionText();

            legalProvisionItem = (Line_SlideText) findViewById(R.id.about_legal_provision);
            serviceHotlineItem = (Line_SlideText) findViewById(R.id.about_service_hotline);
            networkDiagnoseItem = (Line_SlideText) findViewById(R.id.about_network_diagnose);
            privacyPolicyItem = (Line_SlideText) findViewById(R.id.about_privacy_policy);
            dgConfigItem = (Line_SlideText) findViewById(R.id.about_dg_config);
            dgViewItem = (Line_SlideText) findViewById(R.id.about_dg_view);
            // All six rows share slideListener, whose identity checks rely on these fields having
            // just been assigned.
            legalProvisionItem.setListenerSlideText(slideListener);
            serviceHotlineItem.setListenerSlideText(slideListener);
            networkDiagnoseItem.setListenerSlideText(slideListener);
            privacyPolicyItem.setListenerSlideText(slideListener);
            dgConfigItem.setListenerSlideText(slideListener);
            dgViewItem.setListenerSlideText(slideListener);

            // bind takes a title and right-side text; only the hotline row shows text, the same
            // phone string later used to build the dial URI.
            legalProvisionItem.bind(APP.getString(R.string.about_legal_provision), "");
            serviceHotlineItem.bind(APP.getString(R.string.about_service_hotline), APP.getString(R.string.about_telphone));
            networkDiagnoseItem.bind(APP.getString(R.string.diagnose_network_button), "");
            privacyPolicyItem.bind(APP.getString(R.string.privacy_policy), "");
            dgConfigItem.bind("DG环境配置", "");
            dgViewItem.bind("插件信息", "");


            legalProvisionItem.setRightIcon(R.drawable.arrow_next);
            serviceHotlineItem.setRightIcon(R.drawable.icon_phone);
            networkDiagnoseItem.setRightIcon(R.drawable.arrow_next);
            privacyPolicyItem.setRightIcon(R.drawable.arrow_next);
            dgConfigItem.setRightIcon(R.drawable.arrow_next);
            // Both debug rows start hidden; only dgViewItem is shown again, by onResume, and
            // nothing in this class makes dgConfigItem visible.
            dgConfigItem.setVisibility(View.GONE);
            dgViewItem.setVisibility(View.GONE);
        // Runs after every row is found, since it touches legalProvisionItem and
        // privacyPolicyItem.
        updateLoginItemsVisibility();
        // The debug divider stays hidden even when onResume shows dgViewItem.
        findViewById(R.id.about_item_divider_dg).setVisibility(View.GONE);
    }

    /**
     * Sets visibility in both directions, so calling it again after the app id match changes
     * restores the correct state.
     */
    public void updateLoginItemsVisibility() {
        if (LoginManager.isAppIdMatch()) {
            legalProvisionItem.setVisibility(View.GONE);
            privacyPolicyItem.setVisibility(View.GONE);
        } else {
            legalProvisionItem.setVisibility(View.VISIBLE);
            privacyPolicyItem.setVisibility(View.VISIBLE);
        }
    }

    private ListenerSlideText slideListener = new ListenerSlideText() {
        @Override
        public void onSlideClick(View v) {
            // Rows are matched by reference, first to last; a view that is none of the six rows
            // does nothing.
            if (legalProvisionItem == v) {
                OnlineNavigator.startOnlineUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/agreement.html");
            } else if (serviceHotlineItem == v) {
                // Hotline and diagnosis taps each log event mu0801, with set 3 or 4, before
                // acting.
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", "3");
                BEvent.event("mu0801", map);
                // startActivity throws ActivityNotFoundException when no app handles ACTION_DIAL;
                // the catch turns that into a toast instead of a crash.
                try {
                    Intent intent1 = new Intent();
                    intent1.setAction(Intent.ACTION_DIAL);
                    Uri data = Uri.parse("tel:" + APP.getString(R.string.about_telphone));
                    intent1.setData(data);
                    startActivity(intent1);
                    Util.overridePendingTransition(ActivityAbout.this, R.anim.push_left_in, R.anim.push_left_out);
                } catch (Exception e) {
                    APP.showToast(R.string.telphone_null);
                }
            } else if (v == networkDiagnoseItem) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", "4");
                BEvent.event("mu0801", map);
                Intent intent = new Intent(ActivityAbout.this, NetworkDiagnoseActivity.class);
                startActivity(intent);
                Util.overridePendingTransition(ActivityAbout.this, R.anim.push_left_in, R.anim.push_left_out);
            } else if (v == privacyPolicyItem) {
                OnlineNavigator.startOnlineUrl(URL.URL_BASE_PHP + "/fe3/zybook/other/statement/privacyagreement.html");
            }else if (v == dgConfigItem) {
                // Debug fragments open in the cover fragment manager on top of this activity
                // rather than as new activities.
                DgConfigFragment fragment = new DgConfigFragment();
                getCoverFragmentManager().startFragment(fragment);
            }else if (v == dgViewItem) {
                DgViewFragment fragment = new DgViewFragment();
                getCoverFragmentManager().startFragment(fragment);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Debug mode, which the network diagnosis page's hidden taps turn on, shows the debug row.
        AppFlags.dgViewVisible |= AppFlags.debugMode;
        // When debugMode is set, the OR above re-sets the flag on every resume, so the row shows
        // each time; a flag set only elsewhere shows the row for a single resume, because it is
        // cleared right after.
        if(AppFlags.dgViewVisible){
            dgViewItem.setVisibility(View.VISIBLE);
            AppFlags.dgViewVisible = false; //确保只在第一次后才清除
        }else{
            dgViewItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.about_back_title);
    }


    /**
     * Builds label：version (model,romId), falling back to Device.APP_UPDATE_VERSION when the
     * package lookup fails and dropping the rom id when it is empty. Example: version 7.1 on model
     * X with an empty rom id gives label：7.1 (X).
     */
    private void initVersionText() {
        TextView t = (TextView) findViewById(R.id.aboutVersion);
        PackageManager manager = getPackageManager();
        String version = Device.APP_UPDATE_VERSION;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.e(e);
        }

        StringBuilder versionBuilder = new StringBuilder();
        versionBuilder.append(getString(R.string.about_version));
        versionBuilder.append("：");
        versionBuilder.append(version);
        versionBuilder.append(" (");
        if(!StringUtil.isEmpty(DeviceInfor.getRomId())){
            versionBuilder.append(Device.deviceModel + "," + DeviceInfor.getRomId());
        }else{
            versionBuilder.append(Device.deviceModel);
        }
        versionBuilder.append( ")");
        t.setText(versionBuilder.toString());
    }


    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition runs right after finish so the right-slide pair replaces the
        // default exit animation, matching the left-slide pair used when rows open pages.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

}
