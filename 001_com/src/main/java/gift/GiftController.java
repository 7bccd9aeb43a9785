/*
 * Drives the bookshelf gift popup. A caller fetches the gift through requestGift and hands the
 * result to setGift, then register checks that the gift's picture file exists and that the user
 * has not closed it before passing control to the base presenter. show builds one GiftDialog and
 * reuses it. Tapping its action button either opens the gift page or, when not logged in, runs
 * login first. Dismissing the dialog unregisters the presenter, and hide drops the gift, picture
 * and dialog together.
 */
package gift;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import app.presenter.BasePresenter2;

import com.torbedor.iReader.Entrance.OnlineNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class GiftController extends BasePresenter2<BookShelfFragment> implements DialogInterface.OnDismissListener {
	private GiftInfo giftInfo;
	private Bitmap giftBitmap;
	private boolean actionClicked = false;
	private GiftDialog giftDialog;
	/** How often register has waited for the picture's copy on disk. */
	private int pictureChecks;

	/**
	 * Needs both a login and a session. Otherwise it marks actionClicked, which is never reset
	 * here, and resumes jumpToGift after login. A detached fragment aborts the click.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Account.getInstance().isLoggedIn() && Account.getInstance().hasSession())
				jumpToGift();
			else {
				BaseFragment fragment = getFragment();
				if (fragment == null) return;
				actionClicked = true;
				LoginLauncher.launchLoginThen(fragment.getActivity(), new Runnable() {
					@Override
					public void run() {
						jumpToGift();
					}
				});
			}
		}
	};

	public GiftController(BookShelfFragment fragment) {
		super(fragment);
	}

	public void requestGift(GiftLoadListener listener) {
		GiftFetcher.fetchGift(listener);
	}

	public void setGift(GiftInfo gift, Bitmap bitmap) {
		this.giftBitmap = bitmap;
		this.giftInfo = gift;
	}

	@Override
	public boolean canShow() {
		if (giftInfo == null) return false;
		// Refuses while no gift is set or while the dialog is already on screen.
		return giftDialog == null || !giftDialog.isShowing();
	}

	@Override
	public void show() {
		BaseFragment fragment = getFragment();
		if (fragment == null) return;
		// Built once with the gift and picture current at that moment; a later setGift does not
		// update an existing dialog.
		if (giftDialog == null) {
			FragmentActivity activity = fragment.getActivity();
			giftDialog = new GiftDialog(activity, giftInfo, giftBitmap, clickListener);
			giftDialog.setOnDismissListener(this);
		}
		if (giftDialog != null) giftDialog.show();
	}

	@Override
	public void hide() {
		// Only a showing dialog is dismissed. All state is then cleared, so canShow stays false
		// until setGift is called again.
		if (isExpired()) giftDialog.dismiss();
		giftDialog = null;
		giftInfo = null;
		giftBitmap = null;
	}

	@Override
	public void register() {
		// Returns at once while the dialog is showing.
		if (isExpired()) return;
		// The loader hands the picture over before its copy on disk (which isGiftReady looks for)
		// is written in the background: the gift is looked at again once that copy is there.
		if (giftInfo != null && giftBitmap != null && !FILE.isExist(giftInfo.imagePath) && pictureChecks++ < 20) {
			IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					register();
				}
			}, 100);
			return;
		}
		if (giftInfo == null || !isGiftReady(giftInfo)) return;
		super.register();
	}

	@Override
	public void unregister() {
		super.unregister();
	}

	private static boolean isGiftReady(GiftInfo gift) {
		if (gift == null || TextUtils.isEmpty(gift.imageUrl))
			return false;
		return GiftParser.isGiftAvailable(gift, Account.getInstance().getUserName());
	}

	public boolean hasJumpUrl() {
		return giftInfo != null && !TextUtils.isEmpty(giftInfo.jumpUrl);
	}

	public String getJumpUrl() {
		return giftInfo.buildGetGiftUrl();
	}

	@Override
	public boolean isExpired() {
		return giftDialog != null && giftDialog.isShowing();
	}

	/**
	 * The 500 ms delay means hide may clear giftInfo in the meantime, so the posted task checks it
	 * again before opening the URL.
	 */
	private void jumpToGift() {
		if (giftInfo == null || StringUtil.isEmpty(giftInfo.jumpUrl)) return;
		IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (giftInfo == null) return;
				OnlineNavigator.startOnlineUrl(URL.appendURLParam(giftInfo.buildGetGiftUrl()));
				BEvent.event("get_gift");
				unregister();
			}
		}, 500);
	}

	public boolean isActionClicked() {
		return actionClicked;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Calls the base unregister directly rather than through the override.
		super.unregister();
	}
}
