/*
 * Creates a book list in one of two modes chosen by the CreateType extra. The auto mode lets the
 * user type a name or pick a local shelf category, and the request mode submits a name and a
 * description. onCreate wires every view and listener, then shows the panel for createType, or
 * finishes on any other value. The auto-mode paths all call createBookList, which gathers local
 * book ids for category creation and calls BookListService. On success it finishes and opens
 * either the online list or the add-book screen. Failures with codes 31213 to 31220 are shown
 * inline, and for category rows they are stored in createdItems so the adapter redraws that row
 * with the returned text and an update-style button.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import app.booklist.BookListService;
import app.booklist.ValueResult;
import app.relation.PlayEntryUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 新建书单页：手动输入名称或按本地分类创建书单，也可提交书单申请
 */

public class ActivityBookListCreater extends ActivityBase {

    /**
     * Key read from the launching intent first and, if that lacks it, from the saved state bundle;
     * its value picks the panel in the switch at the end of onCreate.
     */
    public final static String EXTRA_CREATE_TYPE = "CreateType";

    public final static int TYPE_AUTO_CREATE = 0;
    public final static int TYPE_REQUEST_CREATE = 1;

    /**
     * Inline prompt under the manual name input. showPrompt fills it when a typed name fails with
     * a code from 31213 to 31220, and inputWatcher hides it again on the next edit.
     */
    private TextView filterPrompt;

    /**
     * Per-call hook that createBookList runs on the main looper. onFailure gets the service code
     * and message for every failure except a code-0 failure whose text equals the network-error
     * string, which is only toasted.
     */
    interface ResultCallback {
        void onSuccess();

        void onFailure(int code, String message);
    }

    /**
     * Set to -1 when the intent lacks the extra; a null intent leaves the field default of 0,
     * which selects TYPE_AUTO_CREATE.
     */
    private int createType;
    private View autoCreateView;

    private View clearView;
    private EditText inputView;
    private TextView autoSubmitView;
    private View autoCreateButton;
    private View autoEmptyView;
    private ListView folderList;

    private View requestView;
    private TextView requestSubmitView;
    private EditText nameInput;
    private EditText descriptionInput;

    /**
     * Local category names behind the folder list. It starts as an empty array so the length
     * checks and getCount work when the database returns null or nothing.
     */
    private String[] classifyNames = new String[]{};

    private String keyword = "";

    /**
     * Per-row records of filtered category creations, matched to rows by BookListItem.key (the row
     * position). The adapter's getCount creates the list, and updateItemState and the row click
     * handlers rely on that.
     */
    private ArrayList<BookListItem> createdItems = null;

    /**
     * Set just before a service request so a second tap while one is pending returns early;
     * onCreateError clears it, and onCreateSuccess finishes the screen.
     */
    private boolean submitting = false;

    private PlayTrendsView playTrendsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            createType = intent.getIntExtra(EXTRA_CREATE_TYPE, -1);
        }

        // Fallback when the extra is missing; Bundle.getInt returns 0, the auto mode, if the
        // bundle lacks the key as well.
        if (createType == -1 && savedInstanceState != null) {
            createType = savedInstanceState.getInt(EXTRA_CREATE_TYPE);
        }

        setContentView(R.layout.book_list__create_book_list_view);

        // A null or empty result keeps classifyNames empty, which later hides the auto-create
        // button and shows the empty view.
        LinkedList<String> list = DBAdapter.getInstance().queryAllClassfy();
        if (list != null && !list.isEmpty()) {
            classifyNames = list.toArray(new String[0]);
        }

        // With no categories only manual entry is possible, so the keyboard is shown at once. With
        // categories it starts hidden and leaves the folder list in view.
        if (classifyNames.length == 0) {
            this.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            this.getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        autoCreateView = findViewById(R.id.book_list__create_book_list_view__create_book_list);

        inputView = (EditText) autoCreateView.findViewById(R.id.book_list__create_manipulative__input_view);
        inputView.addTextChangedListener(inputWatcher);
        // Keyboard Done does the same as the submit button: a name that is empty after trimming
        // gets a toast, and any other name is created with first=false, so no local book ids are
        // sent.
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = inputView.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        APP.showToast(R.string.book_list_general__input_null);
                        // Returning true consumes the Done action even when the name is rejected.
                        return true;
                    }

                    UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);

                    createBookList(name, name, false, new ResultCallback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // 错误码为31213~31220时提示
                            if (code >= 31213 && code <= 31220) {
                                showPrompt(filterPrompt, message);
                            } else {
                                APP.showToast(message);
                            }
                        }
                    });

                    return true;
                }

                return false;
            }
        });

        // Gesture-based closing is turned off while a finger is on the input and turned back on at
        // release; returning false still lets the EditText handle the touch.
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 禁止滑动关闭按键
                        setGuestureEnable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 开启滑动关闭按键
                        setGuestureEnable(true);
                        break;
                }
                return false;
            }
        });

        clearView = autoCreateView.findViewById(R.id.book_list__create_manipulative__clear_view);
        clearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text triggers inputWatcher, which hides this clear button and the
                // filter prompt.
                inputView.setText("");
            }
        });

        filterPrompt = (TextView) autoCreateView.findViewById(R.id.booklist_filter_prompt_create_booklist);
        autoSubmitView = (TextView) autoCreateView.findViewById(R.id.book_list__create_manipulative__submit_view);
        autoSubmitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the keyboard Done action: trim, reject empty, hide the keyboard,
                // then create without book ids.
                String name = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    APP.showToast(R.string.book_list_general__input_null);
                    return;
                }

                UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);

                createBookList(name, name, false, new ResultCallback() {

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // 错误码为31213~31220时提示：
                        if (code >= 31213 && code <= 31220) {
                            showPrompt(filterPrompt, message);
                        } else {
                            APP.showToast(message);
                        }
                    }
                });
            }
        });

        autoCreateButton = findViewById(R.id.book_list__create_book_list_view__create_auto);
        autoEmptyView = findViewById(R.id.book_list__create_book_list_view__create_auto_empty);
        folderList = (ListView) autoCreateView.findViewById(R.id.book_list__create_book_list_view__folder_list);
        // Tapping a row creates from that category at once, with no createdItems check. A filtered
        // failure is recorded through updateItemState, and offline taps stop at the network toast.
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                    APP.showToast(R.string.tip_net_error);
                    return;
                }
                BaseAdapter adapter = (BaseAdapter) folderList.getAdapter();
                // getItem returns null past the end of classifyNames, and the empty check below
                // also covers that.
                String folderName = (String) adapter.getItem(position);
                if (TextUtils.isEmpty(folderName)) {
                    return;
                }

                createBookList(folderName, folderName, true, new ResultCallback() {
                    @Override
                    public void onFailure(int code, String message) {
                        // 错误码为31213~31220时覆盖文案
                        if (code >= 31213 && code <= 31220) {
                            updateItemState(message, position);
                        } else {
                            APP.showToast(message);
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        });

        folderList.setAdapter(new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so each view is reset below (prompt hidden, default button
                // text and color) before any state from createdItems is applied again.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityBookListCreater.this).inflate(R.layout.book_list__create_book_list__auto_create_item_view, parent, false);
                }

                TextView titleView = (TextView) convertView.findViewById(R.id.book_list__create_book_list__auto_create_item_title_text);
                titleView.setText(classifyNames[position]);

                // This row-level prompt shadows the activity's filterPrompt field for the rest of
                // getView.
                final TextView filterPrompt = (TextView) convertView.findViewById(R.id.booklist_filter_prompt_create_booklist_folder);
                filterPrompt.setVisibility(View.GONE);

                final TextView createButton = (TextView) convertView.findViewById(R.id.book_list__create_book_list__auto_create_item_create_button);

                {
                    createButton.setText(APP.getString(R.string.book_list__general__create_to_book_list));
                    createButton.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                }

                // The tag carries the category name, so the click handler reads it from the
                // clicked view and not from the captured position.
                createButton.setTag(classifyNames[position]);
                createButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // A row whose earlier attempt was filtered (updated == position) opens a
                        // bottom dialog for a different name instead of retrying the same one.
                        if (createdItems != null) {
                            for (BookListItem item : createdItems) {
                                if (item.key == position) {
                                    if (item.updated == position) {
                                        final String label = (String) ((BaseAdapter) folderList.getAdapter()).getItem(position);
                                        final CreateBooklistDialog helper = new CreateBooklistDialog(ActivityBookListCreater.this, null, null, label);
                                        final Dialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
                                                .setTheme(R.style.search_Dialog)
                                                .setAnimationId(R.style.Animation_ZYDialog_Bottom)
                                                .setGravity(Gravity.BOTTOM)
                                                .setContent(helper.getRootLayout())
                                                .create();
                                        helper.setSubmitListener(new CreateBooklistDialog.SubmitListener() {
                                            @Override
                                            public void onSubmit(final String name) {
                                                // The typed name becomes the list name, while label
                                                // still selects the local books. For example,
                                                // category "A" renamed "B" creates "B" holding A's
                                                // books.
                                                createBookList(name, label, true, new ResultCallback() {

                                                    @Override
                                                    public void onSuccess() {
                                                        // On success the listener is detached, the keyboard
                                                        // hidden and the dialog dismissed; createBookList
                                                        // calls finish right after this returns.
                                                        helper.setSubmitListener(null);
                                                        UiUtil.hideVirtualKeyboard(APP.getAppContext(), helper.getSubmitButton());
                                                        dialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onFailure(int code, String message) {
                                                        // 错误码为31213~31220时提示：
                                                        if (code >= 31213 && code <= 31220) {
                                                            showPrompt(helper.getPromptView(), message);
                                                        } else {
                                                            APP.showToast(message);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        if (!dialog.isShowing()) {
                                            dialog.show();
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                        // Rows with no recorded failure create straight from the category name in
                        // the tag.
                        final String folderName = (String) v.getTag();
                        createBookList(folderName, folderName, true, new ResultCallback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                // 错误码为31213~31220时覆盖文案
                                if (code >= 31213 && code <= 31220) {
                                    // Records the failure for this row. Because equals compares
                                    // only key, remove followed by add replaces any earlier record
                                    // for the same position.
                                    BookListItem createdItem = new BookListItem();
                                    createdItem.label = message;
                                    createdItem.key = position;
                                    createdItem.updated = position;
                                    createdItem.shown = position;
                                    createdItems.remove(createdItem);
                                    createdItems.add(createdItem);
                                    // Called on the adapter itself, since this code runs inside
                                    // the anonymous BaseAdapter.
                                    notifyDataSetChanged();
                                    updateItemState(message, position);
                                } else {
                                    APP.showToast(message);
                                }
                            }
                        });
                    }
                });

                // Applies recorded state. When shown matches, the row prompt shows the stored
                // label; when updated matches, the button switches to the update title in a fixed
                // color.
                if (createdItems != null) {
                    for (BookListItem item : createdItems) {
                        if (item.key == position) {
                            // 被过滤文案显示
                            if (item.shown == position) {
                                filterPrompt.setVisibility(View.VISIBLE);
                                filterPrompt.setText(item.label);
                            }
                            // 手动同步文案显示并定制颜色
                            if (item.updated == position) {
                                createButton.setText(APP.getString(R.string.booklist_create_booklist_update_title));
                                createButton.setTextColor(Color.parseColor("#8BB900"));
                            }
                        }
                    }
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0; the handlers here work only with positions.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                if (position >= classifyNames.length) {
                    return null;
                } else {
                    return classifyNames[position];
                }
            }

            @Override
            public int getCount() {

                /**
                 * 初始化列表项同步状态列表
                 */
                if (createdItems == null) {
                    createdItems = new ArrayList<BookListItem>();
                }
                return classifyNames.length;
            }
        });

        requestView = findViewById(R.id.book_list__create_book_list_view__request_book_list);

        nameInput = (EditText) requestView.findViewById(R.id.book_list__request_book_list_view__name_input_view);
        descriptionInput = (EditText) requestView.findViewById(R.id.book_list__request_book_list_view__description_input_view);

        requestSubmitView = (TextView) requestView.findViewById(R.id.book_list__request_book_list_view__submit);
        requestSubmitView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the raw text of both fields, with no trimming or empty check.
                requestUpdateBookList(nameInput.getText().toString(), descriptionInput.getText().toString());
            }
        });

        requestView.findViewById(R.id.book_list__request_book_list_view__cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Panels that are not selected keep their layout visibility. The auto mode swaps its
        // create button for the empty view when there are no categories, and any other type closes
        // the screen.
        switch (createType) {
            case TYPE_AUTO_CREATE:
                autoCreateView.setVisibility(View.VISIBLE);

                autoCreateButton.setVisibility(View.VISIBLE);
                autoEmptyView.setVisibility(View.GONE);

                if (classifyNames.length == 0) {
                    autoCreateButton.setVisibility(View.GONE);
                    autoEmptyView.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_REQUEST_CREATE:
                requestView.setVisibility(View.VISIBLE);
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Does nothing for a null view, so callers can pass a prompt view without checking it first.
     */
    private void showPrompt(TextView view, String tip) {
        if (view != null) {
            view.setText(tip);
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        exitPage();
    }

    private void exitPage() {
        finish();
    }

    /**
     * Per-row record of a filtered creation. key is the row position and identifies the entry;
     * shown and updated equal the position when the prompt and the update button should appear;
     * label holds the prompt text. The -1 defaults never match a position.
     */
    public class BookListItem {

        int shown = -1;
        int updated = -1;
        String label = APP.getString(R.string.booklist_detail_filter_prompt);

        int key = -1;

        /**
         * Equality uses key alone, which lets remove drop the previous record for a row before the
         * new one is added.
         */
        @Override
        public boolean equals(Object o) {
            BookListItem item = (BookListItem) o;
            return this.key == item.key;
        }
    }

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is attached before clearView is looked up, so a change fired before then
            // stops here.
            if (clearView == null) {
                return;
            }

            if (s.length() == 0) {
                clearView.setVisibility(View.GONE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }

            // Any edit hides the prompt, so an old server message does not stay under new text.
            if (filterPrompt != null && filterPrompt.getVisibility() == View.VISIBLE) {
                filterPrompt.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 调用接口创建书单
     *
     * @param name        书单名称
     * @param bookListKey 书单key
     */
    private void createBookList(final String name, final String bookListKey, final boolean first, final ResultCallback callback) {

        // first=true means category creation: that category's local book ids are sent, and a
        // category with no local books stops here before any request or progress dialog. Manual
        // names send an empty id array.
        String[] bookIds = new String[0];
        if (first) {
            bookIds = DBAdapter.getInstance().queryStoreBookIdsByClass(bookListKey);
            if (bookIds == null || bookIds.length == 0) {
                APP.showToast(R.string.book_list__general__local_book_can_not_create_book_list);
                return;
            }
        }

        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        // A call made while a request is pending returns here, and its callback is never invoked.
        if (submitting) {
            return;
        }

        if (!first) {
            // Logs the analytics event only for manually named lists.
            BEvent.event("hBklist_submit");
        }

        submitting = true;
        // Passes 1 as the first argument with an empty description; requestUpdateBookList passes 2
        // instead.
        BookListService.getInstance().createBookList(1, name, "", bookIds, new BookListService.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(final ValueResult<Integer> result) {
                APP.hideProgressDialog();
                // UI work from the service callback is posted to the main looper.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        // A times value of 0 or 1 gets the plain success toast; a larger value is
                        // formatted into the divide-parts message, so times 3 puts 3 into that
                        // string.
                        if (result.times == 1 || result.times == 0) {
                            APP.showToast(R.string.booklist_create_success);
                        } else {
                            APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.times));
                        }

                        if (callback != null) {
                            callback.onSuccess();
                        }

                        // Finishing before the next screen starts keeps this page off the back
                        // stack behind it.
                        finish();

                        // Category lists open the online list by id. Manually named lists go to
                        // the add-book screen with the new id and name, forwarding any result to
                        // this screen's caller.
                        if (first) {
                            BookListNavigator.startOnline(ActivityBookListCreater.this, result.value + "");
                        } else {
                            Intent intent = new Intent(ActivityBookListCreater.this, ActivityBookListAddBook.class);
                            intent.putExtra("BOOK_LIST_ID", (Serializable) result.value);
                            intent.putExtra("BOOK_LIST_NAME", name);
                            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                });
            }

            @Override
            public void onCreateError(final int code, final String msg) {
                submitting = false;
                APP.hideProgressDialog();
                new Handler(getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        // A code-0 failure whose text equals the network-error string is only
                        // toasted; every other failure goes to the caller's onFailure.
                        if (code == 0 && APP.getString(R.string.tip_net_error).equals(msg)) {
                            APP.showToast(msg);
                        } else {
                            if (callback != null) {
                                callback.onFailure(code, msg);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the row's record with one that turns on both the prompt and the update button with
     * the given message, then redraws the list. createdItems must already exist, which getCount
     * ensures.
     */
    private void updateItemState(String message, int position) {
        BaseAdapter adapter = (BaseAdapter) folderList.getAdapter();
        BookListItem item = new BookListItem();
        item.label = message;
        item.key = position;
        item.updated = position;
        item.shown = position;
        createdItems.remove(item);
        createdItems.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * 提交书单申请
     */
    private void requestUpdateBookList(String bookListName, String description) {
        // Sends type 2 with no book ids. Success does nothing here, and errors are toasted on the
        // main looper.
        String[] bookIds = new String[0];
        BookListService.getInstance().createBookList(2, bookListName, description, bookIds, new BookListService.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(ValueResult<Integer> value) {

            }

            @Override
            public void onCreateError(int code, final String error) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(error);
                    }
                });
            }
        });
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.book_list_add_to_book_list_dialog__create_new);
        // Playback indicator added to the toolbar, sized from dimension resources and tinted with
        // the theme's big-title color.
        playTrendsView = new PlayTrendsView(ActivityBookListCreater.this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int size = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(size, size, size, size);
        mToolbar.addCustomView(playTrendsView);

        PlayEntryUtils.addView(playTrendsView);
    }
}
