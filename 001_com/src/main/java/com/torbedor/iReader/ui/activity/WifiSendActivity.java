package com.torbedor.iReader.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.QRCodeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiReceivePresenter;
import com.torbedor.iReader.ui.view.BaseView;

import app.wifi.transfer.WifiServerManager;

import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;

public class WifiSendActivity extends ActivityBase implements BaseView {
    private TextView titleView;
    private WifiReceivePresenter presenter;
    /**
     * These are the values updateViewState acts on; any other value falls into its empty default
     * branch.
     */
    public static final int STATE_NO_WIFI = 0;
    public static final int STATE_WIFI = 1;
    public RelativeLayout wifiNotConnectLayout;
    public RelativeLayout pcSendLayout;
    public RelativeLayout qrSendLayout;
    public TextView noWifiText;
    public TextView httpIpText;
    private View receiveLayout;
    private TextView copyButton;
    /**
     * Reruns the wifi check each time the app's net-change action arrives, so the page switches
     * between the prompt and the address view while it is open; it is registered in
     * setupNetworkState and unregistered in releaseResources.
     */
    private BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.E("robinTest", "onReceive aa:");
            if (intent.getAction().equals("com.torbedor.iReader.net.change")) {
                // A net type of 3 is the only value treated as wifi, here and in the analytics
                // "is_wifi" flags.
                int networkState = Device.getNetType() == 3 ? STATE_WIFI : STATE_NO_WIFI;
                updateViewState(networkState);
            }
        }
    };
    /**
     * Non-null from the start of the expand until its last frame; showReceivedFile uses this to
     * choose between starting the expand, queueing a name or showing it directly.
     */
    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;
    /**
     * Non-null while a file name is animating; its end callback clears it.
     */
    private AnimatorSet fileNameAnimatorSet;
    /**
     * Names that arrived while an animation was running, created on first use and shown one at a
     * time in arrival order, since remove(0) takes the oldest.
     */
    private List<String> pendingFileNames;

    public WifiSendActivity() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void setPresenter(Object presenter) {
        // The argument is cast without a check, so anything other than a WifiReceivePresenter
        // throws ClassCastException.
        attachPresenter((WifiReceivePresenter) presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_sendbook);
        // Views are looked up before setupNetworkState because updateViewState changes their
        // visibility straight away.
        initViews();
        setupNetworkState();


        // 统计
        EventMapData event = new EventMapData();
        event.page_type = "transfer_wifi";
        event.page_name = "wifi传书";
        event.cli_res_type = "show";
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("is_wifi", (Device.getNetType() == 3) ? "true" : "false");
        event.ext = ext;
        Util.showEvent(event);

        // The presenter must be attached before register is called on the field, otherwise
        // presenter would still be null here.
        attachPresenter(new WifiReceivePresenter(this));
        presenter.register(savedInstanceState);

  
    }

    private void initViews() {

        wifiNotConnectLayout = (RelativeLayout) findViewById(R.id.linWifiNotConnect);// 设置wifi
        pcSendLayout = (RelativeLayout) findViewById(R.id.wifi_pc_sendbook);
        qrSendLayout = (RelativeLayout) findViewById(R.id.wifi_qr_sendbook);
        noWifiText = (TextView) findViewById(R.id.httpip_no_wifi);
        httpIpText = (TextView) findViewById(R.id.httpip);
        receiveLayout = findViewById(R.id.wifi_receive_layout);

        copyButton = (TextView) findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // Copies whatever the address text shows. The toast appears only if the copy
                // succeeds, but the click event is recorded either way.
                CharSequence ip = httpIpText.getText();
                if (Util.copyText(ip)) {
                    APP.showToast(getResources().getString(R.string.copy_success));
                }
                //埋点统计 复制
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("page_type", "transfer_wifi");
                params.put("page_name", "wifi传书");
                params.put("cli_res_type", "copy");
                params.put("cli_res_name", "复制链接");
                BEvent.clickEvent(params, true, null);
            }
        });

        noWifiText.setOnClickListener(new View.OnClickListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onClick(View v) {
                // 埋点统计 wifi设置
                EventMapData event = new EventMapData();
                event.page_type = "transfer_wifi";
                event.page_name = "wifi传书";
                event.cli_res_type = "set_up";
                ArrayMap<String, String> ext = new ArrayMap<>();
                ext.put("is_wifi", (Device.getNetType() == 3) ? "true" : "false");
                event.ext = ext;
                Util.clickEvent(event);

                // 跳转到wifi设置页面
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

    }


    @Override
    public void assembleToolbar() {
        // showReceivedFile hides this title while the received-file bar is shown, and
        // collapseReceiveLayout brings it back.
        titleView = (TextView) mToolbar.findViewById(R.id.toolbar_title_id);
        titleView.setText(R.string.bookshelf_wifi_transfer);
        titleView.setTextColor(APP.getResources().getColor(R.color.white));
        mToolbar.setNavigationIcon(R.drawable.titlebar_navi_icon_white);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
    }

    /**
     * Renders the current state once at start, then relies on the receiver for later changes.
     */
    private void setupNetworkState() {
        int networkState = Device.getNetType() == 3 ? STATE_WIFI : STATE_NO_WIFI;
        this.updateViewState(networkState);
        registerNetworkReceiver();
    }


    /**
     * Called first in onDestroy; a failed unregister is only logged, so the servers are still
     * stopped.
     */
    private void releaseResources() {
        //关闭wifi状态注册
        unregisterNetworkReceiver();
        //关闭wifi服务端
        WifiServerManager.getInstance().stopServers();
    }

    public void updateViewState(int state) {
        switch (state) {
            case STATE_NO_WIFI:// 无wifi
                wifiNotConnectLayout.setVisibility(View.VISIBLE);
                pcSendLayout.setVisibility(View.GONE);
                qrSendLayout.setVisibility(View.GONE);
                copyButton.setVisibility(View.INVISIBLE);
                httpIpText.setVisibility(View.GONE);
                break;

            case STATE_WIFI:// 有wifi
                // If no address can be read, wifi is treated as absent by recursing into the
                // no-wifi branch, so the QR code and server steps are skipped.
                String url = getServerUrl();
                if (StringUtil.isEmpty(url)) {
                    updateViewState(STATE_NO_WIFI);
                    return;
                }
                wifiNotConnectLayout.setVisibility(View.GONE);
                pcSendLayout.setVisibility(View.VISIBLE);
                qrSendLayout.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                httpIpText.setVisibility(View.VISIBLE);
                httpIpText.setText(url);
                ImageView imageView = (ImageView) findViewById(R.id.qr_iv);
                Resources resources = getResources();
                // The QR bitmap is 127dp square, for example 381 px at density 3, drawn in the
                // wifi blue colour. The last argument passes a path in the work directory to
                // QRCodeUtil.
                int size = Util.dipToPixel(resources, 127);
                imageView.setImageBitmap(QRCodeUtil.createQrBitmap(url, size, size,
                        resources.getColor(R.color.color_wifi_blue), null, PATH.getWorkDir() + "a.jpg"));
                 // The servers are started each time this branch runs, including on each wifi
                 // broadcast; releaseResources stops them.
                 WifiServerManager.getInstance().startServers();
                break;

            default:
                break;
        }

    }

    /**
     * Returns "" unless wifi is enabled (3 is WifiManager.WIFI_STATE_ENABLED) and the connection
     * reports a non-zero address. The int address is turned into text through Util.intToInet and
     * getHostAddress.
     */
    private String getLocalIpAddress() throws SocketException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        int wifiState = wifiManager.getWifiState();
        if (wifiState == 3) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            if (ipAddress != 0) {
                return Util.intToInet(ipAddress).getHostAddress();
            }
        }
        return "";
    }

    private String getServerUrl() {
        String url = "";
        try {
            if (StringUtil.isEmpty(getLocalIpAddress())) {
                return "";
            }
            url = "http://" + getLocalIpAddress() + ":" + 10123;
        } catch (SocketException e) {
            LOG.E("log", e.getMessage());
        }
        return url;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The blue toolbar and white title colour are reapplied on every resume, not only when the
        // toolbar is first assembled.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.color_wifi_blue));
        mToolbar.setTitleTextColor(APP.getResources().getColor(R.color.white));
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first, so no broadcast can reach updateViewState and
        // restart the servers during teardown.
        this.releaseResources();
        super.onDestroy();
        presenter.unregister();
        getHandler().removeMessages(214);
        if (fileNameAnimatorSet != null) {
            fileNameAnimatorSet.cancel();
        }
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        if (collapseAnimator != null) {
            collapseAnimator.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(WifiSendActivity.this, com.vellelor.xincao.likan.R.anim.push_right_in, com.vellelor.xincao.likan.R.anim.push_right_out);
    }

    private void registerNetworkReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.torbedor.iReader.net.change");
            registerReceiver(netChangeReceiver, intentFilter);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }


    private void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(netChangeReceiver);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    @Override
    protected int getStatusBarBgColor() {
        return 0;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 213 records a "wifi_send01" event with the book name taken from msg.obj and adds feature
        // task 13. 214 is the delayed collapse posted by showFileName and collapseReceiveLayout.
        // Other codes return false, meaning not handled here.
        switch (msg.what) {
            case 213: {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bookname", (String) msg.obj);
                BEvent.event("wifi_send01", map);
                TaskMgr.getInstance().addFeatureTask(13);
                return true ;
            }
            case 214:
                collapseReceiveLayout();
                return true ;
        }

        return false;
    }

    @Override
    protected boolean isThemeToolbar() {
        return false;
    }

    public void attachPresenter(WifiReceivePresenter wifiReceivePresenter) {
        this.presenter = wifiReceivePresenter;
    }


    /**
     * Handles three cases. If the bar is hidden and no expand is pending, the bar widens from 40dp
     * to the toolbar width minus its first child's right edge minus 30dp while fading in, and the
     * name is shown at the end. If an expand or a name animation is running, the name is queued.
     * Otherwise it is shown at once. Example: a 1080 px toolbar, first child right edge 144 px and
     * density 3 take the width from 120 px to 846 px over 600 ms.
     */
    public void showReceivedFile(final String fileName) {

        // The title is hidden on every call, not only when the bar expands.
        titleView.setVisibility(View.GONE);
        if (expandAnimator == null && receiveLayout.getVisibility() != View.VISIBLE) {
            TextView fName = (TextView) findViewById(R.id.wifi_receive_file);
            if (fName != null) {
                fName.setVisibility(View.INVISIBLE);
            }
            receiveLayout.setVisibility(View.VISIBLE);
            expandAnimator = ValueAnimator.ofInt(Util.dipToPixel(getResources(), 40), mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30));
            expandAnimator.setDuration(600);
            expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    receiveLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                    receiveLayout.setAlpha(animation.getAnimatedFraction());
                    receiveLayout.requestLayout();
                    // At full fraction the name is shown and expandAnimator is cleared, so later
                    // calls no longer see an expand in progress; names queued meanwhile are shown
                    // once the name animation ends.
                    if (animation.getAnimatedFraction() >= 1) {
                        showFileName(fileName);
                        expandAnimator = null;
                    }
                }
            });
            expandAnimator.start();
        } else if (((expandAnimator != null && expandAnimator.isRunning()) || (fileNameAnimatorSet != null && fileNameAnimatorSet.isRunning()))) {
            // queue names that arrive while an animation is running
            if (pendingFileNames == null) {
                pendingFileNames = new LinkedList<>();
            }
            pendingFileNames.add(fileName);
        } else {
            showFileName(fileName);
        }
    }

    public void collapseReceiveLayout() {
        // While the presenter reports files left, the collapse is retried every 4 s instead of
        // running. Only with no files does the bar shrink from the expanded width back to 40dp
        // while fading out, then hide and bring the title back.
        if (!presenter.hasNoFiles()) {
            getHandler().sendEmptyMessageDelayed(214, 4000);
           return ;
        }

        final int dimen40 = Util.dipToPixel(getResources(), 40);
        // The start width uses the same formula as the expand end, so the bar shrinks from where
        // the expand left it.
        collapseAnimator = ValueAnimator.ofInt(mToolbar.getMeasuredWidth() - mToolbar.getChildAt(0).getRight() - Util.dipToPixel(getResources(), 30), dimen40);
        collapseAnimator.setDuration(600);
        collapseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                receiveLayout.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                receiveLayout.setAlpha(1 - animation.getAnimatedFraction());
                receiveLayout.requestLayout();
                if (animation.getAnimatedFraction() >= 1) {
                    titleView.setVisibility(View.VISIBLE);
                    receiveLayout.setVisibility(View.GONE);
                }
            }
        });
        collapseAnimator.start();
    }

    public void showFileName(final String fileName) {
        // Dropping any pending collapse keeps the bar open while a new name is shown.
        getHandler().removeMessages(214);
        final TextView textView = (TextView) findViewById(R.id.wifi_receive_file);
        if (textView != null) {
            textView.setText(fileName);
            textView.setVisibility(View.VISIBLE);

            // The name slides up from 100 px below its place, then the 0-to-0 animation holds it
            // still. setDuration on the set gives each child 800 ms, so one name takes 1.6 s.
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(textView,
                    "translationY", 100f, 0f);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(textView,
                    "translationY", 0f, 0f);


            fileNameAnimatorSet = new AnimatorSet();
            fileNameAnimatorSet.play(anim2).after(anim1);
            fileNameAnimatorSet.setDuration(800);
            fileNameAnimatorSet.start();
            fileNameAnimatorSet.addListener(new Animator.AnimatorListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The set is cleared first so that showReceivedFile sees the bar as idle. The
                    // oldest queued name, if any, starts right away, and a collapse is posted 4 s
                    // out in either case.
                    fileNameAnimatorSet = null;
                    if (pendingFileNames != null && pendingFileNames.size() > 0) {
                        showFileName(pendingFileNames.remove(0));
                    }
                    getHandler().sendEmptyMessageDelayed(214, 4000);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancelling removes a pending collapse so the bar is not collapsed because of
                    // an interrupted name animation.
                    getHandler().removeMessages(214);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }
}
