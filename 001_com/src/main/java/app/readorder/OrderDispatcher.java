/*
 * Turns order results that arrive as JSON into book downloads and book openings. handleOrderJson
 * parses the Action and Data fields into a ReadOrder, and dispatchOrder moves it to the UI thread.
 * From there it goes either to the single-book path (dispatchSingleDownload, then
 * startSingleDownload or openFeeActivity) or to the chapter-pack path (dispatchChapPackDownload,
 * then runChapPackTask). Each path submits tasks to ReadOrderManager's front or background queue.
 * The singleton holds shared state: an enabled flag, plus a pending order (file path and chapter)
 * that finishPendingOrder consumes when the front task ends. Methods that queue work must run on
 * the main thread, so the public post methods hop there first.
 */
package app.readorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AccountStrings;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;

import app.readorder.ChapPackDownloadTask.DownloadProgressListener;

import observer.Observable2;
import observer.Observer2;

import org.json.JSONObject;

/**
 * 下单回来后操作
 */
final public class OrderDispatcher {

	/**
	 * Action names are matched case-insensitively against the JSON "Action" field, which is later
	 * copied into ReadOrder.action; chapPackDownloadAction is protected so other classes in the
	 * package can use it.
	 */
	private static final String readNowAction = "readNow";
	private static final String downloadAction = "download";
	private static final String orderAction = "order";
	protected static final String chapPackDownloadAction = "chapPackDownload";
	private static final String onlineReaderAction = "onlineReader";
	private static final String qrDownloadAction = "QRDownload";

	// Lazy holder for singleton instance
	private static class InstanceHolder {
		/**
		 * The nested holder class is only initialized on the first getInstance call, so JVM class
		 * initialization creates exactly one instance, lazily and once.
		 */
		private static final OrderDispatcher instance = new OrderDispatcher();

		private InstanceHolder() {
		}
	}

	private OrderDispatcher() {
	}

	public static OrderDispatcher getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Set to true by dispatchSingleDownload for charged fee types and by every runChapPackTask
	 * call; in this class it only goes back to false through setEnabled.
	 */
	private boolean enabled = false;

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * These three fields are set together by startSingleDownload for an "order" action, read by
	 * finishPendingOrder, and cleared by reset; a chapterId of 0 is the cleared value.
	 */
	private boolean pending;
	private String filePath;
	private int chapterId;

	public final boolean getPending() {
		return pending;
	}

	/**
	 * Called both when the pending dialog is cancelled and after the front task reports back, so a
	 * pending order is consumed once.
	 */
	public final void reset() {
		this.pending = false;
		this.filePath = null;
		this.chapterId = 0;
	}

	/**
	 * 从目录中下载/加章节的时候置为pending状态
	 * 要阅读的章节下载完成后再进行阅读
	 */
	public final void finishPendingOrder() {
		// Does nothing when no order is pending, so extra calls are harmless. Cancelling the
		// dialog first runs CancelListener's hide-and-cancel-front-task, then reset, which drops
		// the pending book.
		if (pending) {
			APP.showProgressDialog(AccountStrings.LOADING_TEXT, new CancelListener() {
				@Override
				public void onCancel(Object tobeCanceled) {
					super.onCancel(tobeCanceled);
					reset();
				}
			}, null);

			ReadOrderManager.getInstance().startFrontTaskAsync(new Observer2() {
				@Override
				public void update(Observable2 observable, boolean success,
						Object data) {
					// filePath and chapterId are read when the callback fires, not when it is
					// registered, so they must not be reset before the task finishes; reset runs
					// after both success and failure.
					APP.hideProgressDialog();
					if (success) {
						// 根据章节id去打开这本书
						SerializedEpubHelper.openBook(filePath, chapterId,
								false);
					} else {
						APP.showToast(APP.getResources().getString(
								R.string.chapter_accept_fail));
					}
					reset();
				}
			});
		}
	}

	// 处理下单json
	public final void handleOrderJson(JSONObject jsonObject) {
		// A null object is ignored, and both Action and Data must be non-empty, or nothing
		// happens. Any exception from parsing or dispatch is reported through CrashHandler and
		// logged, not rethrown.
		if (jsonObject != null) {
			try {
				String action = jsonObject.optString("Action");
				String data = jsonObject.optString("Data");
				// The key is read exactly as spelled, and the value is stored on the order as
				// startBookShelfWhenClosed.
				boolean startShelef = jsonObject.optBoolean("startShelef");
				if (!StringUtil.isEmpty(action) && !StringUtil.isEmpty(data)) {
					JSONObject dataJsonObject = new JSONObject(data);
					ReadOrder readOrder = null;
					// For a chapter pack, the whole Data object becomes the ChapPackFeeInfo, and
					// its nested "bookCatalog" string is parsed separately as the BookCatalog.
					if (action.equalsIgnoreCase(chapPackDownloadAction)) {
						String bookCatalogJson = dataJsonObject
								.optString("bookCatalog");
						ChapPackFeeInfo chapPackInfo = JSON.parseObject(data,ChapPackFeeInfo.class);
						BookCatalog bookCatalog = JSON.parseObject(
								bookCatalogJson, BookCatalog.class);
						readOrder = new ReadOrder();
						readOrder.mChapPackInfo = chapPackInfo;
						readOrder.bookCatalog = bookCatalog;
					} else if (action.equalsIgnoreCase(qrDownloadAction)) {
						// 二维码扫描返回的数据结构不和C.xxx下载地址数据格式一致
						int bookId = dataJsonObject.optInt("BookId", 0);
						String fileName = dataJsonObject
								.optString("FileName", "");
						int type = dataJsonObject.optInt("Type", 0);
						String downloadURL = dataJsonObject.optString(
								"DownloadURL", "");
						DownloadInfo downloadInfo = new DownloadInfo();
						downloadInfo.bookId = bookId;
						downloadInfo.bookName = fileName;
						downloadInfo.type = type;
						downloadInfo.downloadUrl = downloadURL;
						downloadInfo.chapterId = 0;

						String bookCatalogJson = dataJsonObject
								.optString("bookCatalog");
						BookCatalog bookCatalog = JSON.parseObject(
								bookCatalogJson, BookCatalog.class);
						readOrder = new ReadOrder();
						readOrder.downloadInfo = downloadInfo;
						readOrder.bookCatalog = bookCatalog;
					} else {
						// Every other action requires a "Charging" object in Data. getJSONObject
						// throws when it is absent, which ends in the catch block below.
						JSONObject charging = dataJsonObject
								.getJSONObject("Charging");
						// Short-circuit: an already-bought order (isBuy 1) seen on an ActivityFee
						// with fee type 1 and DownloadInfo.FeeUnit 10 only sends message 601 and
						// is not dispatched.
						if (charging.optInt("isBuy", 0) == 1) {
							if (APP.getCurrActivity() != null
									&& APP.getCurrActivity() instanceof ActivityFee) {
								JSONObject downloadInfo = dataJsonObject
										.getJSONObject("DownloadInfo");
								int feeUnit = 0;
								if (downloadInfo != null) {
									feeUnit = downloadInfo
											.optInt("FeeUnit", 0);
								}
								ActivityFee activityFee = (ActivityFee) APP
										.getCurrActivity();
								if (feeUnit == 10
										&& activityFee.getFeeType() == 1) {
									APP.sendEmptyMessage(601);
									return;
								}
							}
						}
						// The full Data object is parsed as a ReadOrder. When IsWarn is present,
						// it is written for the book through both setAutoOrder and
						// updateAutoOrder, which needs readOrder.downloadInfo to be non-null.
						readOrder = JSON.parseObject(data, ReadOrder.class);
						if (charging.has("IsWarn")) {
							boolean isWarn = charging.getBoolean("IsWarn");
							FeeManager.resetFileId().setAutoOrder(
									readOrder.downloadInfo.bookId, isWarn);
							FeeManager.resetFileId().updateAutoOrder(
									readOrder.downloadInfo.bookId, isWarn);
						}
					}

					// Only the generic branch can leave readOrder null, when the parser yields no
					// object.
					if (readOrder == null) {
						return;
					}
					// These are assigned after parsing, so dispatchOrder always sees the outer
					// Action string and the shelf flag from this JSON.
					readOrder.action = action;
					readOrder.startBookShelfWhenClosed = startShelef;
					// 根据下单的action，handle不同的下单处理方式
					dispatchOrder(readOrder);
				}
			} catch (Exception ex) {
				if (ex != null) {
					CrashHandler.throwCustomCrash(ex);
					LOG.e(ex);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread because the downstream methods throw on any other thread. Routing:
	 * onlineReader, order, or download with downloadInfo.type 2 go to the single download.
	 * chapPackDownload goes to a pack download of type 3, or 2 on an ActivityFee with fee type 1.
	 * readNow, or download/QRDownload with type 5, goes to a whole-book pack. Any other
	 * combination is ignored.
	 */
	private void dispatchOrder(final ReadOrder order) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (order != null) {
					final String action = order.action;
					// The download check reads order.downloadInfo.type, so a "download" order
					// needs downloadInfo. For onlineReader and chapPackDownload it is never read,
					// because of short-circuiting.
					if (action.equalsIgnoreCase(onlineReaderAction)
							|| (action.equalsIgnoreCase(downloadAction) && order.downloadInfo.type == 2)
							|| action.equalsIgnoreCase(orderAction)) {
						// 单本下载/加章节
						dispatchSingleDownload(order, null, false);
					} else if (action.equalsIgnoreCase(chapPackDownloadAction)) {
						// 批量包下载
						int taskType = 3;
						if (APP.getCurrActivity() != null
								&& APP.getCurrActivity() instanceof ActivityFee
								&& ((ActivityFee) APP.getCurrActivity()).getFeeType() == 1) {
							taskType = 2;
						}
						queueChapPackDownload(order.bookCatalog, taskType,
								order.mChapPackInfo.payURL,
								order.mChapPackInfo, null, null);
						// 在线阅读-full
					} else if (action.equalsIgnoreCase(readNowAction)
							|| ((action.equalsIgnoreCase(downloadAction)
									|| action.equalsIgnoreCase(qrDownloadAction)) && (order.downloadInfo.type == 5))) {
						// readNow only: if the book file exists and the cached chapter files exist
						// for the book, it is opened at chapter 1 with no download.
						if (action.equalsIgnoreCase(readNowAction)) {
							// 书存在
							String bookPath = PATH
									.getRealSerializedepubBookName(order.downloadInfo.bookName);
							// The path joins the book directory for bookCatalog.bookId with the
							// real file name for downloadInfo.bookName, so readNow orders need
							// both objects.
							String bookFilePath = PATH
									.getSerializedEpubBookDir(order.bookCatalog.bookId)
									+ bookPath;
							if (FILE.isExist(bookFilePath)) {
								if (SerializedEpubHelper
										.hasZycpFiles(order.downloadInfo.bookId)) {
									SerializedEpubHelper.openBookAtChapter(
											bookFilePath, 0, 1, true,
											order.startBookShelfWhenClosed);
									return;
								}
							}
						}
						// Requests the whole book as a pack, from startIndex 1 with endIndex -1,
						// with no pay URL.
						ChapPackFeeInfo chapInfo = new ChapPackFeeInfo();
						chapInfo.bookId = order.bookCatalog.bookId;
						chapInfo.bookName = order.downloadInfo.bookName;
						chapInfo.downloadURL = order.downloadInfo.downloadUrl;
						chapInfo.startIndex = 1;
						chapInfo.endIndex = -1;
						// Example: readNow outside the fee screen gives type 3. A download of type
						// 5 gives 4. Either one on an ActivityFee with fee type 1 becomes 2,
						// because that check runs last and overrides.
						int canRead = 3;
						if ((action.equalsIgnoreCase(downloadAction) || action
								.equalsIgnoreCase(qrDownloadAction))
								&& order.downloadInfo.type == 5) {
							canRead = 4;
						}

						if (APP.getCurrActivity() != null
								&& APP.getCurrActivity() instanceof ActivityFee
								&& ((ActivityFee) APP.getCurrActivity()).getFeeType() == 1) {
							// 在ActivityFee里面发下载请求
							canRead = 2;
						}

						// payUrl is null, so dispatchChapPackDownload skips the fee lookup and
						// builds the download task directly, unless a local open ends the call
						// first.
						queueChapPackDownload(order.bookCatalog, canRead,
								null, chapInfo, null, null);
					}
				}
			}
		});
	}

	/**
	 * Compares this thread's Looper with the main Looper; a thread without a Looper yields null
	 * and so counts as not main.
	 */
	protected boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * 投递批量包下载任务到Looper中调用
	 * 
	 * @param bookCatalog
	 * @param serializedEpubTaskType
	 * @param chapPackInfo
	 */
	public void postChapPackDownload(final BookCatalog bookCatalog,
			final int serializedEpubTaskType, final ChapPackFeeInfo chapPackInfo) {
		// Queued through runOnUiThread because queueChapPackDownload throws when it is called off
		// the main thread.
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final BookCatalog bkCatalog = bookCatalog;
				final int taskType = serializedEpubTaskType;
				final ChapPackFeeInfo chpPackInfo = chapPackInfo;
				queueChapPackDownload(bkCatalog, taskType, null, chpPackInfo,
						null, null);
			}

		});
	}

	/**
	 * 投递批量包下载任务到Looper中调用,带listener监听
	 * 
	 * @param bookCatalog
	 * @param serializedEpubTaskType
	 * @param chapPackInfo
	 * @param listener
	 * @param progressListener
	 */
	public void postChapPackDownloadWithListeners(
			final BookCatalog bookCatalog, final int serializedEpubTaskType,
			final ChapPackFeeInfo chapPackInfo, final Observer2 listener,
			final DownloadProgressListener progressListener) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				queueChapPackDownload(bookCatalog, serializedEpubTaskType,
						null, chapPackInfo, listener, progressListener);
			}
		});
	}

	/**
	 * 投递批量包下载任务到Looper中调用,依据payUrl
	 * 
	 * @param serializedEpubTaskType
	 * @param payUrl
	 * @param chapPackInfo
	 * @param listener
	 * @param progressListener
	 */
	public void postChapPackDownloadByIdPath(final int serializedEpubTaskType,
			final String payUrl, final ChapPackFeeInfo chapPackInfo,
			final Observer2 listener,
			final DownloadProgressListener progressListener) {
		// Passes no catalog. The cloud-sync check needs a catalog, so a successful local open
		// always ends the call, and a non-empty payUrl adds a fee lookup before the download.
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				queueChapPackDownload(null, serializedEpubTaskType, payUrl, chapPackInfo,
						listener, progressListener);
			}

		});
	}

	/**
	 * Every queued pack download passes autoOpenIfCache as false.
	 */
	private void queueChapPackDownload(final BookCatalog bookCatalog,
			final int serializedEpubTaskType, final String payUrl,
			final ChapPackFeeInfo chapPackInfo, final Observer2 listener,
			final DownloadProgressListener progressListener) {
		dispatchChapPackDownload(bookCatalog, serializedEpubTaskType, payUrl,
				chapPackInfo, listener, progressListener, false);
	}

	/**
	 * 批量包下载
	 * 
	 * @param bookCatalog
	 * @param serializedEpubTaskType
	 * @param payUrl
	 * @param chapPackInfo
	 * @param listener
	 * @param progressListener
	 * @param autoOpenIfCache
	 */
	private void dispatchChapPackDownload(final BookCatalog bookCatalog,
			final int serializedEpubTaskType, final String payUrl,
			final ChapPackFeeInfo chapPackInfo, final Observer2 listener,
			final DownloadProgressListener progressListener,
			boolean autoOpenIfCache) {
		// A call from another thread is reported to CrashHandler and then thrown, so the caller
		// fails immediately.
		if (!isMainThread()) {
			RuntimeException e = new RuntimeException(
					"dispatchChapPackDownload method should call in MainThread");
			CrashHandler.throwCustomCrash(e);
			throw e;
		}

		// A non-positive task type or missing pack info is ignored silently.
		if (serializedEpubTaskType <= 0 || chapPackInfo == null) {
			return;
		}

		// If a local copy is opened (true), the method stops. The exception is a cloud-synced
		// catalog, which falls through to download as well.
		if (SerializedEpubHelper.tryOpenLocalBook(serializedEpubTaskType,
				1, chapPackInfo.bookName,
				chapPackInfo.bookId, autoOpenIfCache)) {
			if (bookCatalog != null && bookCatalog.isCloudSync) {
			} else {
				return;
			}
		}

		// With a pay URL, a fee task fetches the pack details on the front queue first, and its
		// result replaces chapPackInfo. Type 1 sends that result as message 920018 instead of
		// downloading; other types then run the pack task. Failure shows a toast.
		if (!StringUtil.isEmpty(payUrl)) {
			final BookCatalog bkCatalog = bookCatalog;
			final int taskType = serializedEpubTaskType;
			ChapPackFeeTask chapPackTask = new ChapPackFeeTask(payUrl,
					taskType, chapPackInfo);
			APP.showProgressDialog(AccountStrings.PACK_FEE_LOADING_TEXT, new CancelListener());
			// 提交下载任务获取批量下载信息的FeeTask到FrontTask中。。。跟onlineReader一个队列
			ReadOrderManager.getInstance().submitFrontTaskWithListener(
					chapPackTask, new Observer2() {
						@Override
						public void update(Observable2 observable,
								boolean success, Object data) {
							APP.hideProgressDialog();
							if (success) {
								ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) data;
								if (taskType == 1) {
									APP.sendMessage(
											920018,
											chapPackInfo);
								} else {
									runChapPackTask(bkCatalog, chapPackInfo,
											taskType, listener,
											progressListener);
								}
							} else {
								APP.showToast(APP.getResources().getString(
										R.string.pack_accept_fail));
							}
						}
					});
		} else {
			runChapPackTask(bookCatalog, chapPackInfo, serializedEpubTaskType,
					listener, progressListener);
		}
	}

	/**
	 * 批量包下载,判断正在下载的taskKey去attach listener
	 * 
	 * @param taskKey
	 */
	public boolean attachTaskListener(String taskKey,
			DownloadProgressListener browser) {
		// Derives two task keys from taskKey and attaches the listener to whichever tasks exist;
		// returns true if either was found. Tasks stored under those keys must be
		// ChapPackDownloadTask because of the casts.
		boolean attached = false;
		String taskKey1 = com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper
				.getChapPackTaskKey1(taskKey);
		SerializedEpubTask task = ReadOrderManager.getInstance().getTask(
				taskKey1);
		if (task != null) {
			((ChapPackDownloadTask) task).setListener(browser);
			attached = true;
		}

		task = ReadOrderManager.getInstance().getTask(
				com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper
						.getChapPackTaskKey2(taskKey));
		if (task != null) {
			((ChapPackDownloadTask) task).setListener(browser);
			attached = true;
		}
		return attached;
	}

	/**
	 * 获取章节状态 在线阅读需求
	 * 
	 * @param bookId
	 * @param chapId
	 *            起始章节
	 * @param listener
	 * @param isBackground
	 */
	public void requestChapFee(final int bookId, final int chapId,
			final Observer2 listener, final boolean isBackground) {
		// Like the pack path, this call must come from the main thread and otherwise reports and
		// throws.
		if (!isMainThread()) {
			RuntimeException e = new RuntimeException(
					"chapFee method should call in MainThread");
			CrashHandler.throwCustomCrash(e);
			throw e;
		}

		// Example: bookId 42 and chapId 7 give URL_CHAP_FEE_PREVIEW + "42&cp=7&rt=3", then the
		// shared parameters, then "&save_assets=0", or "=1" for an auto-order book.
		String url = URL.URL_CHAP_FEE_PREVIEW + bookId + "&cp=" + chapId
				+ "&rt=3";
		url = URL.appendURLParam(url);
		if (FeeManager.isAutoOrderBook(bookId)) {
			url += "&save_assets=1";
		} else {
			url += "&save_assets=0";
		}
		final String feeUrl = url;
		FeeTask task = new FeeTask(feeUrl);
		task.addObserver(new Observer2() {
			@Override
			public void update(Observable2 observable, boolean success,
					Object data) {
				// The order is only forwarded when Result and Data are non-empty and the parsed
				// order has a downloadInfo with a positive bookId. It then sends message 90071
				// with the order and continues into dispatchSingleDownload with the same listener
				// and background flag.
				if (success) {
					try {
						JSONObject jsonObject = new JSONObject((String) data);
						String action = jsonObject.optString("Result");
						String keyData = jsonObject.optString("Data");

						if (!StringUtil.isEmpty(action) && !StringUtil.isEmpty(keyData)) {
							ReadOrder readOrder = JSON.parseObject(keyData,
									ReadOrder.class);
							if (readOrder != null
									&& readOrder.downloadInfo != null
									&& readOrder.downloadInfo.bookId > 0) {
								readOrder.action = action;
								APP.sendMessage(90071,
										readOrder);
								dispatchSingleDownload(readOrder, listener,
										isBackground);
							} else {
								// Every failure path sends 90072 with bookId and chapId. In the
								// foreground it also hides the dialog, shows a toast and sends
								// 920005, whose text tag ("feetask 1" to "4") marks which path
								// failed.
								if (!isBackground) {
									APP.hideProgressDialog();
									APP.showToast(APP.getResources().getString(
											R.string.chapter_accept_fail));
									APP.sendMessage(
											920005,
											"feetask 1: feeUrl=" + feeUrl
													+ " ; data=" + data);
								}
								APP.sendMessage(
										90072,
										bookId, chapId);
							}
						} else {
							if (!isBackground) {
								APP.hideProgressDialog();
								APP.showToast(APP.getResources().getString(
										R.string.chapter_accept_fail));
								APP.sendMessage(
										920005,
										"feetask 2: feeUrl=" + feeUrl
												+ " ; data=" + data);
							}
							APP.sendMessage(
									90072,
									bookId, chapId);
						}
					} catch (Exception ex) {
						// This exception path hides the dialog even for background requests.
						LOG.e(ex);
						APP.hideProgressDialog();
						if (!isBackground) {
							APP.hideProgressDialog();
							APP.showToast(APP.getResources().getString(
									R.string.chapter_accept_fail));
							APP.sendMessage(
									920005,
									"feetask 3: feeUrl=" + feeUrl + " ; data="
											+ data + " ; Exception="
											+ ex.getMessage());
						}
						APP.sendMessage(90072,
								bookId, chapId);
					}
				} else {
					if (!isBackground) {
						APP.hideProgressDialog();
						APP.showToast(APP.getResources().getString(
								R.string.chapter_accept_fail));
						APP.sendMessage(920005,
								"feetask 4: feeUrl=" + feeUrl + " ; data="
										+ (data == null ? "" : data));
					}
					APP.sendMessage(90072,
							bookId, chapId);
				}
			}
		});

		// Background requests use the background queue and show no dialog; foreground ones replace
		// the work on the front queue.
		if (isBackground) {
			ReadOrderManager.getInstance().submitBackgroundTask(task);
		} else {
			ReadOrderManager.getInstance().submitFrontTask(task);
		}
	}

	/**
	 * 
	 * @param order
	 * @param listener
	 * @param isBackground
	 *            是否在后台提交任务
	 */
	private void dispatchSingleDownload(ReadOrder order, Observer2 listener,
			boolean isBackground) {
		// Unlike the other thread checks, this one throws without a CrashHandler report.
		if (!isMainThread()) {
			throw new RuntimeException(
					"dispatchSingleDownload method should call in MainThread");
		}

		/*
		 * 得到下载的内容后根据charging字段判断是否需要吊起购买页面，
		 * 1）免费则继续走后面的流程,提交下载任务
		 * 2）否则吊起购买页面，在购买页面中提交下载任务
		 */
		if (order != null && order.chargingInfo != null) {
			// Downloads without a fee page when: price is 0, action is "order", feeType is -1, or
			// (action is not "download" and feeType is 2 and the book is auto-order). Since &&
			// binds tighter than ||, those last three form one case. Example: onlineReader, price
			// 5, feeType 2, auto-order downloads; the same with "download" opens the fee page.
			if (order.chargingInfo.price == 0
					|| order.action.equalsIgnoreCase("order")
					|| order.chargingInfo.feeType == -1
					|| !order.action.equalsIgnoreCase("download")
					&& order.chargingInfo.feeType == 2
					&& FeeManager.isAutoOrderBook(order.downloadInfo.bookId)) {
				// Paid fee types (anything except 0 and -1) set enabled and send message 607
				// before the download starts.
				if (order.chargingInfo.feeType != 0
						&& order.chargingInfo.feeType != -1) {
					OrderDispatcher.getInstance().setEnabled(true);
					APP.sendEmptyMessage(607);
				}
				startSingleDownload(order, listener, isBackground);
			} else {
				// A background request that needs payment does nothing, because a fee page cannot
				// be shown without the user.
				if (!isBackground) {
					openFeeActivity(order);
				}
			}

			// The concurrency limit comes from nextCacheMaxNum on both branches, even when only
			// the fee page opens. An order without chargingInfo does nothing at all.
			ReadOrderManager.getInstance().setConcurrentLimit(
					order.chargingInfo.nextCacheMaxNum);
		}
	}

	private void startSingleDownload(ReadOrder order, Observer2 listener,
			boolean isBackground) {
		// Needs both bookCatalog and downloadInfo. The storage and free-space checks each show a
		// toast and stop before any task is created.
		if (order == null || order.bookCatalog == null
				|| order.downloadInfo == null) {
			return;
		}

		if (!StorageUtil.isSdcardAvailable()) {
			APP.showToast(APP.getAppContext().getResources()
					.getString(R.string.tip_sdcard_error));
			return;
		}

		if (!StorageUtil.hasMinFreeSpace()) {
			APP.showToast(APP.getAppContext().getResources()
					.getString(R.string.storage_not_min_freeSpcae));
			return;
		}

		SingleDownloadTask task = new SingleDownloadTask(order.bookCatalog,
				order.downloadInfo);

		// Background downloads only add the caller's listener as an observer and show no dialog.
		if (isBackground) {
			task.addObserver(listener);
			ReadOrderManager.getInstance().submitBackgroundTask(task);
		} else {
			// A "download" made from an ActivityFee with fee type 1 counts as a completed
			// purchase. It sends 601, flags a book-detail refresh for FeeUnit 10, downloads in the
			// background and shows the success toast.
			if (order.action.equalsIgnoreCase("download")
					&& APP.getCurrActivity() != null
					&& APP.getCurrActivity() instanceof ActivityFee
					&& ((ActivityFee) APP.getCurrActivity()).getFeeType() == 1) {
				APP.sendEmptyMessage(601);
				if (order.downloadInfo != null && order.downloadInfo.feeUnit == 10) {
					PluginRely.mRefreshBookDetail = true;
				}
				
				ReadOrderManager.getInstance().submitBackgroundTask(task);
				APP.showToast(APP.getString(R.string.buy_sucess));
			} else {
				// A dialog is shown unless the current ActivityBase already shows one with a
				// CancelListener, which would otherwise stack a second loading dialog.
				boolean isNeedShowDialog = true;
				if (APP.getCurrActivity() != null
						&& (APP.getCurrActivity() instanceof ActivityBase)) {
					if ((((ActivityBase) APP.getCurrActivity())
							.isDialogProgressShown())) {
						APP.ProgressDialogListener listener1 = ((ActivityBase) APP
								.getCurrActivity()).getDialogProgressListener();
						if (listener1 != null
								&& listener1 instanceof CancelListener) {
							isNeedShowDialog = false;
						}
					}
				}
				if (isNeedShowDialog)
					APP.showProgressDialog(AccountStrings.LOADING_TEXT,
							new CancelListener());

				// When the current screen is a TXT browser that is no longer active, the task only
				// runs on the front queue with the listener; no book is opened.
				if (APP.getCurrActivity() != null
						&& (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
						&& !((Activity_BookBrowser_TXT) APP.getCurrActivity()).mIsActive) {
					// 用户在txt退出阅读器后就不进行网络请求回调了
					ReadOrderManager.getInstance().submitFrontTaskWithListener(
							task, listener);
				} else if (order.action.equalsIgnoreCase("order")) {
					// An "order" becomes the front task and records its chapter and file path as
					// pending, so finishPendingOrder can open the book once the download finishes.
					ReadOrderManager.getInstance().setFrontTask(task);
					pending = true;
					chapterId = order.downloadInfo.chapterId;
					filePath = task.getBookFilePath();
					APP.sendEmptyMessage(601);
					if (order.downloadInfo != null
							&& order.downloadInfo.feeUnit == 10) {
						PluginRely.mRefreshBookDetail = true;
					}
				} else {
					// Other actions first try a local copy, passing -1 as the task type; success
					// ends here.
					if (SerializedEpubHelper.tryOpenLocalBook(-1,
							order.downloadInfo.chapterId,
							order.downloadInfo.bookName,
							order.downloadInfo.bookId,
							order.startBookShelfWhenClosed)) {
						return;
					}

					// For "download", when both the book file and the requested chapter file
					// exist, that chapter opens directly and nothing is downloaded.
					if (order.action.equalsIgnoreCase("download")) {
						// 书文件和章节文件都已经存在
						String cpPath = PATH
								.getSerializedEpubChapPathName(
										order.downloadInfo.bookId,
										order.downloadInfo.chapterId);
						if (FILE.isExist(task.getBookFilePath())
								&& FILE.isExist(cpPath)) {
							SerializedEpubHelper.openBookAtChapter(
									task.getBookFilePath(), 0,
									order.downloadInfo.chapterId, false,
									order.startBookShelfWhenClosed);
							return;
						}
					}
					// 书文件存在并且缓存包存在的话直接打开
					if (FILE.isExist(task.getBookFilePath())
							&& order.action.equalsIgnoreCase(onlineReaderAction)
							&& SerializedEpubHelper
									.hasZycpFiles(order.downloadInfo.bookId)) {
						SerializedEpubHelper.openBookAtChapter(
								task.getBookFilePath(), 0,
								order.downloadInfo.chapterId, true,
								order.startBookShelfWhenClosed);
						return;
					}
					// Otherwise the task becomes the front task (notifying on finish for
					// onlineReader), and the book opens right away while it runs.
					if (order.action.equalsIgnoreCase(onlineReaderAction)) {
						task.setNotifyOnFinish(true);
					}
					ReadOrderManager.getInstance().setFrontTask(task);
					SerializedEpubHelper.openBookAtChapter(
							task.getBookFilePath(), order.downloadInfo.bookId,
							order.downloadInfo.chapterId, false,
							order.startBookShelfWhenClosed);
				}
			}
		}
	}

	/**
	 * Fetches the order page through a FeeTask on the front queue and hides the dialog either way.
	 * On success it starts ActivityFee for result with request code 4096, passing feeKey "-1", the
	 * order URL without appended parameters, and the response text. start_from is 1 from the TXT
	 * reader and 2 otherwise; nothing opens if there is no current activity.
	 */
	private void openFeeActivity(final ReadOrder order) {
		APP.showProgressDialog(APP.getString(R.string.loading_order),
				new CancelListener());
		String orderUrl = URL.appendURLParam(order.chargingInfo.orderUrl);
		FeeTask task = new FeeTask(orderUrl);
		ReadOrderManager.getInstance().submitFrontTaskWithListener(task,
				new Observer2() {
					@Override
					public void update(Observable2 observable, boolean success,
							Object data) {
						if (success) {
							APP.hideProgressDialog();
							if (APP.getCurrActivity() != null) {
								Bundle bundle = new Bundle();
								bundle.putString("feeKey", "-1");
								bundle.putString("feeUrl",
										order.chargingInfo.orderUrl);
								bundle.putString("feeInfo", (String) data);
								Intent intent = new Intent(
										APP.getCurrActivity(),
										ActivityFee.class);

								if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
									intent.putExtra("start_from", 1);
								} else {
									intent.putExtra("start_from", 2);
								}
								intent.putExtras(bundle);

								APP.getCurrActivity()
										.startActivityForResult(intent,
												4096);
								Util.overridePendingTransition(
										APP.getCurrActivity(),
										R.anim.slide_in_bottom_500, 0);
							}
						} else {
							APP.hideProgressDialog();
						}
					}
				});
	}

	/**
	 * The task type picks the queue: 2 goes to the front queue with no dialog, and 1 to the
	 * background. 3 goes to the front queue with a dialog and a failure toast. 4, 5 and 6 are only
	 * marked running with setRunning and are not submitted here. Any other type builds the task
	 * without queueing it.
	 */
	private void runChapPackTask(BookCatalog bookCatalog,
			ChapPackFeeInfo chapPackInfo, final int serializedEpubTaskType,
			Observer2 listener, DownloadProgressListener progressListener) {
		final int taskType = serializedEpubTaskType;
		final ChapPackDownloadTask chapPackTask = new ChapPackDownloadTask(
				bookCatalog, chapPackInfo, taskType);

		if (listener != null) {
			chapPackTask.addObserver(listener);
		}

		if (progressListener != null) {
			chapPackTask.setListener(progressListener);
		}

		if (taskType == 2) {
			ReadOrderManager.getInstance().submitFrontTask(chapPackTask);
		} else if (taskType == 1) {
			ReadOrderManager.getInstance().submitBackgroundTask(chapPackTask);
		} else if (taskType == 3) {
			APP.showProgressDialog(AccountStrings.LOADING_TEXT, new CancelListener());
			ReadOrderManager.getInstance().submitFrontTaskWithListener(
					chapPackTask, new Observer2() {
						@Override
						public void update(Observable2 observable,
								boolean success, Object data) {
							APP.hideProgressDialog();
							if (!success) {
								APP.showToast(APP.getResources().getString(
										R.string.pack_accept_fail));
							}
						}
					});
		} else if (taskType == 5 || taskType == 4 || taskType == 6) {
			chapPackTask.setRunning();
		}

		// Runs for every task type, setting enabled and sending message 607 with the catalog's
		// bookId, or 0 when there is no catalog.
		OrderDispatcher.getInstance().setEnabled(true);
		APP.sendMessage(607,
				bookCatalog == null ? 0 : bookCatalog.bookId);
	}

	/**
	 * Shared by every loading dialog in this class, so cancelling any of them hides it and cancels
	 * whatever task currently holds the front queue.
	 */
	public static class CancelListener implements APP.ProgressDialogListener {

		@Override
		public void onCancel(Object tobeCanceled) {
			APP.hideProgressDialog();
			ReadOrderManager.getInstance().cancelFrontTask();
		}
	}
}
