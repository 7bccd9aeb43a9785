/*
 * Runs a network diagnosis made of five tasks in one DiagnoseTaskChain: a DNS-server lookup, DNS
 * resolution of two hosts, and an HTTP fetch from each of those hosts. Task callbacks can arrive
 * off the main thread, so view updates are posted to the current handler and skipped if the view
 * has detached. Shared flags link the steps: allSuccess is cleared by any failure and decides the
 * final verdict, and dnsServerSuccess tells the host DNS callbacks whether they must fill the DNS
 * row themselves. A DNS failure cancels the matching HTTP task and removes it from the chain, and
 * the chain's finish callback marks the run done and shows the verdict. The presenter can also
 * save a screenshot of the results or open the system settings screen.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.networkDiagnose.item.HttpDiagnoseResult;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseAsyncTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DiagnoseTaskChain;
import com.torbedor.iReader.networkDiagnose.task.DnsDiagnoseTask;
import com.torbedor.iReader.networkDiagnose.task.DnsServerTask;
import com.torbedor.iReader.networkDiagnose.task.HttpDiagnoseTask;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {

    public static final int DELAY_MS = 1000;

    private DnsDiagnoseTask ahDnsTask;
    private DnsDiagnoseTask bookDnsTask;

    private HttpDiagnoseTask ahHttpTask;
    private HttpDiagnoseTask bookHttpTask;
    private DnsServerTask dnsServerTask;
    private DiagnoseTaskChain dnsTaskChain;

    /**
     * Starts true and is only ever cleared, so once any step fails the final result shown is
     * failure.
     */
    private boolean allSuccess = true;
    /**
     * When false, the host DNS callbacks fill the DNS row from their own result.
     */
    private boolean dnsServerSuccess = true;
    private boolean allTasksDone;

    /**
     * Written by the DNS-server task on success (inside a posted runnable) or on error, and reused
     * by the host DNS callbacks when the lookup failed.
     */
    private long dnsServerTime = 0L;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    public long getDnsServerTime() {
        return dnsServerTime;
    }

    public boolean isAllTasksDone() {
        return allTasksDone;
    }

    /**
     * 管线（责任链）的形式执行网络诊断任务
     */
    public void startDiagnose() {
        // Every task must exist before the chain is built: the chain adds these fields, and the
        // DNS error handlers cancel ahHttpTask or bookHttpTask and call dnsTaskChain.
        startDnsServerTask();
        startAhDnsTask();
        startBookDnsTask();
        startAhHttpTask();
        startBookHttpTask();

        // The chain object is kept across calls, but its callback is replaced on every start.
        if (dnsTaskChain == null) {
            dnsTaskChain = new DiagnoseTaskChain();
        }
        // Each HTTP task comes after its DNS task, so a DNS failure can cancel and remove the
        // matching HTTP task before its turn.
        dnsTaskChain.setCallback(new DiagnoseChainCallback())
                .addTask(dnsServerTask)
                .addTask(ahDnsTask)
                .addTask(bookDnsTask)
                .addTask(ahHttpTask)
                .addTask(bookHttpTask)
                .start();
    }

    /**
     * 查询dns服务器地址
     */
    private void startDnsServerTask() {
        dnsServerTask = new DnsServerTask(new DiagnoseTask.DiagnoseResultListener<DNSServerResult>() {
            @Override
            public void onResult(final DNSServerResult result) {
                // A null result counts as a failed lookup and updates nothing on screen.
                if (result != null) {
                    dnsServerSuccess = true;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dnsServerTime = result.getTime();
                            if (isViewAttached()) {
                                getView().showDnsResult(dnsServerTime, result.getDnsServer());
                            }
                        }
                    });
                } else {
                    dnsServerSuccess = false;
                }
            }

            @Override
            public void onError(DiagnoseException e) {
                dnsServerSuccess = false;
                // Only the time is kept here; the host DNS callbacks show it when they see
                // dnsServerSuccess false.
                dnsServerTime = e.getTime();
            }
        });
    }

    /**
     * 通过dns解析，获得ah服务器中的地址
     */
    private void startAhDnsTask() {
        ahDnsTask = new DnsDiagnoseTask(new DiagnoseTask.DiagnoseResultListener<DNSDiagnoseResult>() {
            @Override
            public void onResult(final DNSDiagnoseResult result) {
                if (result != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                // If the server lookup failed, the resolved address and the stored
                                // lookup time fill the DNS row instead.
                                if (!dnsServerSuccess) {
                                    getView().showDnsResult(dnsServerTime, result.getAddress());
                                }
                                getView().showLinkResult(result.getTime(), result.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final DiagnoseException e) {
                // Resolution failed, so the HTTP check for this host is cancelled and dropped from
                // the chain rather than run against an unresolved host.
                allSuccess = false;
                ahHttpTask.cancel();
                dnsTaskChain.removeTask(ahHttpTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (!dnsServerSuccess) {
                                // The abnormal DNS row uses this error's own time, not
                                // dnsServerTime.
                                getView().showDnsAbnormal(e.getTime());
                            }
                            getView().showLinkResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, "api.service.example");
    }

    /**
     * 通过dns解析，获得cdn服务器中的地址
     */
    private void startBookDnsTask() {
        bookDnsTask = new DnsDiagnoseTask(new DiagnoseTask.DiagnoseResultListener<DNSDiagnoseResult>() {
            @Override
            public void onResult(final DNSDiagnoseResult result) {
                if (result != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().showCdnResult(result.getTime(), result.getAddress(), true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(final DiagnoseException e) {
                // Same handling as the first host: fail the run, cancel and drop the matching HTTP
                // task, then show the failed row.
                allSuccess = false;
                bookHttpTask.cancel();
                dnsTaskChain.removeTask(bookHttpTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().showCdnResult(e.getTime(), null, false);
                        }
                    }
                });
            }
        }, "files.service.example");
    }

    /**
     * 请求ah服务器资源
     */
    private void startAhHttpTask() {
        ahHttpTask = new HttpDiagnoseTask(new DiagnoseTask.DiagnoseResultListener<HttpDiagnoseResult>() {
            @Override
            public void onResult(final HttpDiagnoseResult result) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (result != null) {
                                String response = result.getResponse();
                                // Success needs a body that equals "ok" after trimming: "ok\n"
                                // passes, while "OK" or an empty body fail because the comparison
                                // is exact.
                                if (!TextUtils.isEmpty(response)
                                        && TextUtils.equals(response.trim(), "ok")) {
                                    getView().showCdnResult(result.getTime(),
                                            ahDnsTask.getHost(), true);
                                } else {
                                    allSuccess = false;
                                    getView().showCdnResult(result.getTime(),
                                            ahDnsTask.getHost(), false);
                                }
                            } else {
                                allSuccess = false;
                                // A null result is shown as a failure with time 0.
                                getView().showCdnResult(0L,
                                        ahDnsTask.getHost(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the attachment check, so the final verdict counts this
                        // failure even if the view is gone.
                        allSuccess = false;
                        if (isViewAttached()) {
                            getView().showCdnResult(e.getTime(), ahDnsTask.getHost(), false);
                        }
                    }
                });
            }
        }, "http://api.service.example/network.html");
    }

    /**
     * 请求cdn服务器资源
     */
    private void startBookHttpTask() {
        bookHttpTask = new HttpDiagnoseTask(new DiagnoseTask.DiagnoseResultListener<HttpDiagnoseResult>() {
            @Override
            public void onResult(final HttpDiagnoseResult result) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (result != null) {
                                String response = result.getResponse();
                                if (!TextUtils.isEmpty(response)
                                        && TextUtils.equals(response.trim(), "ok")) {
                                    getView().showLinkResult(result.getTime(),
                                            bookDnsTask.getHost(), true);
                                } else {
                                    allSuccess = false;
                                    getView().showLinkResult(result.getTime(),
                                            bookDnsTask.getHost(), false);
                                }
                            } else {
                                allSuccess = false;
                                getView().showLinkResult(0L,
                                        bookDnsTask.getHost(), false);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            allSuccess = false;
                            getView().showLinkResult(e.getTime(), bookDnsTask.getHost(), false);
                        }
                    }
                });
            }
        }, "http://files.service.example/diagnose/test.txt");
    }

    private class DiagnoseChainCallback implements DiagnoseTaskChain.ChainListener {
        @Override
        public void onChainFinished() {
            // The flag is set right away on the chain's thread, while the verdict display is
            // posted to the handler.
            allTasksDone = true;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().showFinalResult(allSuccess);
                    }
                }
            });
        }
    }

    public void jumpToNetSetting() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the settings screen cannot be started, the failure is logged and the activity
            // still finishes below.
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        getView().getActivity().finish();
    }

    public void saveDiagnoseImage(final ScrollView scrollView) {
        // 通过截图方式保存
        new DiagnoseAsyncTask() {
            Bitmap screenshot;

            @Override
            protected void onPreExecute() throws Exception {
                // The view is captured in onPreExecute, and only the bitmap save happens in
                // doInBackground.
                screenshot = BitmapUtil.captureView(scrollView);
            }

            @Override
            protected Object doInBackground() throws Exception {
                return saveImage();
            }

            @Override
            protected void onPostExecute(
                    Object result, Exception e) throws Exception {
                // The result is cast to Boolean; the toast wording depends only on it, not on the
                // exception.
                showSaveResult((Boolean) result, e);
            }

            protected Boolean saveImage() throws Exception {
                return BitmapUtil.saveBitmap(APP.getAppContext(), screenshot);
            }

            protected void showSaveResult(Boolean result, Exception exception) throws Exception {
                APP.showToast(
                        APP.getString(result ?
                                R.string.diagnose_save_success : R.string.diagnose_save_fail));
            }
        }.execute(new Object[0]);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each task is null-checked because the view may be destroyed before startDiagnose has
        // created any of them.
        if (ahDnsTask != null) ahDnsTask.cancel();
        if (bookDnsTask != null) bookDnsTask.cancel();
        if (ahHttpTask != null) ahHttpTask.cancel();
        if (bookHttpTask != null) bookHttpTask.cancel();
    }
}
