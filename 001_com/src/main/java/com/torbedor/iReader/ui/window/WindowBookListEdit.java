/*
 * An edit panel with a name field and a description field, each with a label that shows how many
 * characters are left. The panel also has complete and cancel buttons that pass the trimmed text
 * to an IBookListClickListener. currentType decides whether completion sends a BookListContent
 * with a name or a plain Content, and setCurrentType changes the labels. The enter and close
 * animations drive mInterpolatedTime through one reused ZyAnimation, and onDraw reads that value
 * to slide the panel up and dim it. Listeners are bound once, in init, while currentType still
 * holds its default.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.UiUtil;

public class WindowBookListEdit extends WindowBase {

	private static final int maxNameLength = 15 ; 
	private static final int maxDescriptionLength = 240 ; 
	private static final int animationDuration = 300 ; 

	/**
	 * 书单名称编辑
	 */
	public static final int TYPE_BOOK_LIST = 1 ;

	/**
	 * 书籍描述编辑
	 */
	public static final int TYPE_BOOK = 2 ;

	private int currentType = TYPE_BOOK_LIST ;

	private EditText nameEditText ;
	private EditText introduceEditText ;
	private TextView completeTv ;
	private TextView cancelTv ;

	private TextView titleTv ;
	private TextView nameNumberTv ;  //书单名字 剩余多少个字的显示view
	private TextView descriptionNumberTv ; //书单描述 剩余多少个字的显示view
	private TextView titleFilterPromptTv;
	private TextView contentFilterPromptTv;

	private LinearLayout contentTopLayout ;

	public WindowBookListEdit(Context context) {
		super(context);
		init(context);
	}

	public WindowBookListEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WindowBookListEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		super.init(context) ;
		enableAnimation();
		LinearLayout contentlayout = (LinearLayout) mInflater.inflate(R.layout.booklist_detail_edit_window, null);
		contentTopLayout = (LinearLayout)contentlayout.findViewById(R.id.content_top_ll);
		nameEditText = (EditText) contentlayout.findViewById(R.id.booklist_name_etv);
		nameNumberTv = (TextView)contentlayout.findViewById(R.id.booklist_overplus_name_number);
		titleTv = (TextView) contentlayout.findViewById(R.id.title_tv);
		introduceEditText = (EditText)contentlayout.findViewById(R.id.booklist_intruduce_etv);//输入内容edittext
		descriptionNumberTv = (TextView)contentlayout.findViewById(R.id.booklist_overplus_description_number); //剩余的字数文本显示的控件
		completeTv = (TextView)contentlayout.findViewById(R.id.booklist_name_complete);//完成按钮文本显示与控件
		cancelTv = (TextView)contentlayout.findViewById(R.id.booklist_name_cancel);//取消文本显示与控件
		titleFilterPromptTv = (TextView)contentlayout.findViewById(R.id.booklist_filter_prompt_title);
		contentFilterPromptTv = (TextView) contentlayout.findViewById(R.id.booklist_filter_prompt_content);

		addRoot(contentlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bindListeners();
	}
	
	public float mInterpolatedTime;

	@Override
	protected void onDraw(Canvas canvas) {
		// At t=0 the content is shifted down by the full height, which is off-screen. At t=0.5 on
		// a 1000px view it is shifted by 500, and at t=1 it sits in place.
		canvas.translate(0, getHeight() * (1 - mInterpolatedTime));
		// The dim grows with the animation, reaching an alpha of 70 out of 255 when fully open.
		int alpha = (int) (70 * mInterpolatedTime);
		canvas.drawARGB(alpha, 0, 0, 0);
		super.onDraw(canvas);
	}

	@Override
	public void build(int eventWhich) {
		super.build(eventWhich);
	}

	private void bindListeners(){
		// This check runs from init, before setCurrentType can be called, so currentType is always
		// the default here. The name watcher and editor action are therefore attached on every
		// instance.
		if (currentType ==TYPE_BOOK_LIST ){//只有编辑书单名称时，才监听名称输入框
			nameEditText.addTextChangedListener(nameTextWatcher);//设置textwatcher监视输入的字数，计算剩余字数

			nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					//软键盘上的Next:
					if(actionId == EditorInfo.IME_ACTION_NEXT){
						nameEditText.clearFocus();
						introduceEditText.requestFocus();
					}
					// Returning true consumes every editor action, not only Next. Only Next moves
					// the focus to the description field.
					return true;
				}
			});

		}
		introduceEditText.addTextChangedListener(descriptionTextWatcher);//设置textwatcher监视输入的字数，计算剩余字数
		completeTv.setOnClickListener(clickListener);
		cancelTv.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {


			//点击完成后
			if(v==completeTv){
				UiUtil.hideVirtualKeyboard(getContext(), completeTv);
				// Without a listener nothing is sent and no event is logged. The "pos" value
				// records which type was submitted: 1 for a book list, 2 for a book.
				if(bookListClickListener !=null ){
					ArrayMap<String,String> map = new ArrayMap<>();
					if (currentType == TYPE_BOOK_LIST ){
						map.put("pos","1");
						BookListContent bookListContent = new BookListContent();
						bookListContent.description = introduceEditText.getText().toString().trim();  //去除两侧空格
						bookListContent.name = nameEditText.getText().toString().trim();  //去除两侧空格
						bookListClickListener.onClickComplete(bookListContent);
					}else{
						map.put("pos","2");
						Content content = new Content();
						content.description =introduceEditText.getText().toString().trim();  //去除两侧空格
						bookListClickListener.onClickComplete(content);
					}
					// Logged after the listener call, so the event follows the callback for both
					// types.
					BEvent.event("bklist_editSubmit",map);
				}
			}
			//点击取消
			else if(v==cancelTv){
				UiUtil.hideVirtualKeyboard(getContext(), cancelTv);
				if(bookListClickListener !=null ) {
					bookListClickListener.onClickCancel();
				}
			}
		}
	};



	private TextWatcher nameTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The counter updates only while the length is at most 15. For example, "abc" shows 12
			// left. At 16 or more characters the label keeps its last value and the prompt stays
			// as it was.
			if((maxNameLength>=nameEditText.getText().toString().length())){
				int remaingNumber = maxNameLength-nameEditText.getText().toString().length();//剩余的字数 = 最大长度maxNameLength - 当前输入文本的长度length()
				nameNumberTv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number),remaingNumber));
				if (titleFilterPromptTv != null && titleFilterPromptTv.getVisibility()  == View.VISIBLE)
				titleFilterPromptTv.setVisibility(GONE);
			}
		}
	};

	private TextWatcher descriptionTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Same rule with a limit of 240. For example, 200 characters show 40 left. The
			// remaining count is fed into the same string resource used for the name.
			if((maxDescriptionLength>=introduceEditText.getText().toString().length())){
				int remainingNumber = maxDescriptionLength-introduceEditText.getText().toString().length()  ;//剩余的字数 = 最大长度maxDescriptionLength - 当前输入文本的长度length()
				descriptionNumberTv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number),remainingNumber));
				if (contentFilterPromptTv != null && contentFilterPromptTv.getVisibility()  == View.VISIBLE)
					contentFilterPromptTv.setVisibility(GONE);
			}
		}
	};



	public void onCloseAnimation() {
		// Only the close path attaches mAnimationListener. Unlike WindowBase, neither path checks
		// the animing flag.
		zyAnimation.setAnimationListener(mAnimationListener);
		zyAnimation.setDuration(animationDuration);
		// The single shared animation is reused, so the direction flag must be set before each
		// start.
		zyAnimation.forward = false;
		onCloseAnimation(this, zyAnimation);
	}

	public void onEnterAnimation() {
		zyAnimation.setDuration(animationDuration);
		zyAnimation.forward = true;
		onOpenAnimation(this, zyAnimation);
	}

	private ZyAnimation zyAnimation = new ZyAnimation();

	private class ZyAnimation extends Animation {

		private boolean forward = true;

		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Resets the duration to 300 whenever the animation is initialized, in case it was
			// changed elsewhere.
			setDuration(animationDuration);
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (forward) {
				mInterpolatedTime = interpolatedTime;
			} else {
				// Closing reverses the progress. For example, an interpolated time of 0.25 gives
				// 0.75, so the panel slides back down.
				mInterpolatedTime = 1 - interpolatedTime;
			}
			postInvalidate();
		}
	}

	@Override
	protected boolean contains(float x, float y) {
		return true;
	}

	private  IBookListClickListener  bookListClickListener ;

	public void setIBookListClickListener(IBookListClickListener l){
		bookListClickListener = l ;
	}

	/**
	 * An inner, non-static class, so each instance is tied to an enclosing window instance.
	 */
	public class Content{
		/**
		 * 书单：描述
		 * 书籍：描述
		 */
		public String description ;
	}

	public class BookListContent extends Content{

		/**
		 * 书单：标题
		 */
		public String name ;

	}

	public interface IBookListClickListener {
		public void onClickComplete(Content content);

		public  void onClickCancel();
	}


	/**
	 * Call after init, because it uses views set there. Listeners are not rebound. Any value other
	 * than TYPE_BOOK_LIST only changes the title and hint text, and leaves contentTopLayout at
	 * whatever visibility it already had.
	 */
	public void setCurrentType(int type ){
		currentType = type ;
		if(currentType==TYPE_BOOK_LIST){
			contentTopLayout.setVisibility(View.VISIBLE);
		}else {

			titleTv.setText(APP.getString(R.string.booklist_detail_book_des));
			introduceEditText.setHint(APP.getString(R.string.booklist_detail_input_book_des));
		}
	}

	public int getCurrentType() {
		return currentType;
	}

	public void setIntruduce(String description){
		// setText fires descriptionTextWatcher, so the remaining-count label is refreshed for the
		// preset text.
		introduceEditText.setText(description);
	}

	public void setBookListName(String bookListName){
		// setText fires nameTextWatcher, so the name counter updates and any visible title prompt
		// is hidden.
		nameEditText.setText(bookListName);
	}

	/**
	 * Exposed so callers can show the filter prompts. The text watchers hide them again on the
	 * next edit.
	 */
	public TextView getTitlefilterPromptTv() { return titleFilterPromptTv; }

	public TextView getContentfilterPromptTv() { return  contentFilterPromptTv;}
}
