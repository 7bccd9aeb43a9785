/*
 * A centered popup that shows a gift picture with an action button and a close button. Closing
 * records a per-user flag that GiftParser reads to suppress the gift, and each successful show
 * records the time. Failures in show and dismiss are swallowed.
 */
package gift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

public class GiftDialog extends Dialog {

	private Activity activity;
	private View rootView;
	private ImageView imageView;
	private TextView actionButton;
	private ImageView closeButton;
	private Bitmap bitmap;
	private GiftInfo giftInfo;
	private View.OnClickListener actionListener;

	public GiftDialog(Activity activity, GiftInfo giftInfo, Bitmap bitmap, View.OnClickListener actionListener) {
		super(activity, R.style.book_list__dialog_default);
		this.activity = activity;
		this.giftInfo = giftInfo;
		this.bitmap = bitmap;
		this.actionListener = actionListener;

		// initView must run first because bindListeners uses the buttons it looks up.
		initView();
		bindListeners();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.windowAnimations = R.style.dialogWindowAnim;
		p.gravity = Gravity.CENTER;
		// Outside taps are ignored, so the close button or the action is the way out.
		this.setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		rootView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_user_gift, null);
		imageView = (ImageView) rootView.findViewById(R.id.user_gift_img);
		actionButton = (TextView) rootView.findViewById(R.id.user_gift_btn);
		closeButton = (ImageView) rootView.findViewById(R.id.user_gift_close);
		setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateImage();
	}

	private void updateImage() {
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			// In night mode the picture is wrapped in a drawable so that a color filter can dim
			// it; otherwise the bitmap is set directly.
			Drawable drawable = new BitmapDrawable(bitmap);
			drawable.setColorFilter(Util.getNightModeColorFilter());
			imageView.setImageDrawable(drawable);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private void bindListeners() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag key is CLOSE_KEY_PREFIX plus the user name. Once it is set,
				// GiftParser.isGiftAvailable returns false for that user until a new isPop
				// response clears it.
				dismiss();
				String id = Account.getInstance().getUserName();
				SPHelper.getInstance().setBoolean(GiftInfo.CLOSE_KEY_PREFIX + id, true);
				BEvent.event("close_pop_gift");
			}
		});
		// The click handler comes from the caller; GiftController passes its login-aware listener.
		actionButton.setOnClickListener(actionListener);
	}

	@Override
	public void show() {
		// If super.show throws, the request time and the auto_pop_gift event are not recorded.
		try {
			super.show();
			String id = Account.getInstance().getUserName();
			// REQUEST_TIME_KEY is joined directly to the user name with no separator.
			SPHelper.getInstance().setLong(GiftInfo.REQUEST_TIME_KEY + id, System.currentTimeMillis());
			BEvent.event("auto_pop_gift");
		} catch (Throwable t) {
			//ignore
		}
	}

	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (Throwable t) {
			//ignore
		}
	}

}
