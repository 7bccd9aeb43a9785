/*
 * An EditText that keeps bold and red styling, emoticon spans, and placeholder-backed book and
 * image cards, and converts its content to and from an HTML-based parse result that is also used
 * for drafts. Every text change passes through one internal TextWatcher. Before a deletion, image
 * spans in the removed range are notified; after a change, applyStyleOnInsert extends or trims
 * bold and red spans, a single backspace removes a damaged replacement span whole, and a newline
 * is forced in front of an interactive span. cursorStyleFlags is the shared style state: it is
 * recomputed from spans on selection change, set by the style toggles and read when new text
 * arrives. Touch handling lets an EditorSpan's close button consume a tap, cut, copy and paste are
 * rerouted, and MaxLengthFilter limits input using the span-aware count from getLength.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpanBase;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;
import editor.span.BookInsertSpan;
import editor.span.EditorSpan;
import editor.span.ImageInsertSpan;
import app.editor.html.ParserResultHelper;

/**
 * 带样式编辑
 */
@SuppressLint("AppCompatCustomView")
public class ZyEditText extends EditText {
    //    选中样式
    private static final int BOLD_FLAG = 0x01;
    /**
     * Bit flags kept in cursorStyleFlags; BOLD_FLAG above is 0x01 and this is 0x02, so both can be
     * set at once.
     */
    private static final int RED_FLAG = 0x02;
    /**
     * One-character text inserted under each book or image span so the span has a range to cover;
     * getLength counts EditorSpan ranges as zero, so the placeholder adds nothing to the length.
     */
    private static final String PLACEHOLDER_TEXT = "a";
    private static final int TOUCH_PADDING = Util.dipToPixel2(2);
    /**
     * Read once at class load from the application context; onTouchEvent compares squared drag
     * distance against its square.
     */
    private static final int touchSlop = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    /**
     * notifyImgCount and notifyBookCount report maxOvered as true once the count reaches these
     * caps; the insert methods themselves do not check them.
     */
    public static final int MAX_INSERT_IMG = 9;
    public static final int MAX_INSERT_BOOK = 3;
    /**
     * Extra draft data copied from ParserResultInfo.draftExt by setTextFromCache and back into it
     * by saveCache.
     */
    public String mDraftExt;
    /**
     * Bitmask of BOLD_FLAG and RED_FLAG giving the style that newly typed text receives. It is
     * recomputed from spans by updateStyleFlags on selection change and set directly by
     * setStyleBold or setStyleColorRed when the selection is empty.
     */
    private int cursorStyleFlags;
    /**
     * x and y of the last ACTION_DOWN, used as the origin for the slop check on later moves.
     */
    private int[] touchDownPosition = new int[2];
    /**
     * Becomes true once a move leaves the touch slop and is reset on each down; after that
     * ACTION_UP is swallowed and the long-click handler consumes the press without calling
     * longClickListener.
     */
    private boolean longPressConsumed = false;
    /**
     * True when the down landed on an EditorSpan's close button; only then does ACTION_UP try to
     * close the span.
     */
    private boolean touchDownOnSpan = false;
    private UIUpdateListener uiUpdateListener;
    private ZyTextWatcher zyTextWatcher;
    private OnZyLongClickListener longClickListener;
    private EditorSpan.InteractiveSpanListener spanListener;
    /**
     * Internal handling runs before forwarding, so zyTextWatcher sees the text after any span
     * cleanup; edits made inside the internal handlers fire this watcher again re-entrantly.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Must run before the change, while the image spans are still attached to the text
            // being removed.
            onBeforeImgChange(s, start, count, after);
            if (zyTextWatcher != null)
                zyTextWatcher.onBeforeChanged(s, start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onTextChangedInternal(s, start, before, count);
            if (zyTextWatcher != null)
                zyTextWatcher.onChanged(s, start, before, count);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (zyTextWatcher != null) {
                zyTextWatcher.onAfterChanged(s);
            }
        }
    };
    /**
     * When true, pasted newlines are stripped, a single typed "\n" is deleted right after
     * insertion, and editor actions carrying an Enter key are consumed.
     */
    private boolean enterKeyDisabled;
    /**
     * Reusable key events that delEmot replays to simulate one backspace.
     */
    private KeyEvent deleteKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
    private KeyEvent deleteKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
    /**
     * Set by setTextFromCache; saveCache and deleteCache do nothing while it is null or empty.
     */
    private String draftKey;

    /**
     * Every constructor ends in initView, so the watcher and listeners are installed whichever
     * inflation path is used.
     */
    public ZyEditText(Context context) {
        super(context);
        initView();
    }

    public ZyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * This constructor exists only from API 21, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditText(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the text can scroll, the parent is asked not to intercept on every dispatched
        // event, so drags scroll the editor rather than an enclosing scroll container.
        if (isScrollable()) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * maxScrollY is layout height minus visible content height. For example, a layout of 800 px in
     * a 500 px view with paddings of 20 and 30 gives 800 - 450 = 350; at scrollY 0 the result is 0
     * < 349, so true. When content is shorter and maxScrollY is negative, both tests fail and the
     * result is false.
     */
    private boolean isScrollable() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        } else {
            int offset = this.getScrollY();
            int maxScrollY = this.getLayout().getHeight() - (this.getHeight() - this.getCompoundPaddingTop() - this.getCompoundPaddingBottom());
            // 当前行数大于最大行数仍然还可以滚动
            return maxScrollY == 0 ? false : offset > 0 || offset < maxScrollY - 1;
        }
    }

    /**
     * Converts view coordinates to layout coordinates by removing total padding and adding scroll,
     * finds the character offset under the point, and asks the last EditorSpan covering that
     * offset. With isClose false it only tests the close button; with true it calls tryClose. It
     * assumes getLayout is non-null.
     */
    private boolean hitTestSpan(int x, int y, boolean isClose) {
        x -= this.getTotalPaddingLeft();
        y -= this.getTotalPaddingTop();
        x += this.getScrollX();
        y += this.getScrollY();

        Layout layout = this.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        EditorSpan[] spans = getEditableText().getSpans(off, off, EditorSpan.class);
        if (spans != null && spans.length > 0) {
            if (isClose) {
                return spans[spans.length - 1].tryClose(x, y);
            } else {
                return spans[spans.length - 1].hitCloseButton(x, y);
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down on a span's close button is consumed so the cursor does not move. Moves within
        // the slop stay consumed, and an up within the slop calls tryClose, falling through to
        // super if that returns false. Once a move leaves the slop, the up is swallowed.
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPosition[0] = x;
                touchDownPosition[1] = y;
                longPressConsumed = false;
                touchDownOnSpan = hitTestSpan(x, y, false);
                if (touchDownOnSpan) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - touchDownPosition[0];
                int dy = y - touchDownPosition[1];

                // Squared comparison avoids a square root: with slop 8 the threshold is 64, and dx
                // 6, dy 6 gives 72, which counts as a drag.
                if (dx * dx + dy * dy > touchSlop * touchSlop) {
                    longPressConsumed = true;
                } else {
                    if (touchDownOnSpan) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (longPressConsumed) {
                    return true;
                }
                if (touchDownOnSpan) {
                    if (hitTestSpan(x, y, true)) {
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        switch (id) {
            case android.R.id.cut:
                try {
                    cutOrCopy(false);
                    return true;
                } catch (Exception e) {
                    return super.onTextContextMenuItem(id);
                }
            case android.R.id.copy:
                try {
                    cutOrCopy(true);
                    return true;
                } catch (Exception e) {
                    return super.onTextContextMenuItem(id);
                }
            case android.R.id.paste:
                pasteFromClipboard();
                return true;
            default:
                return super.onTextContextMenuItem(id);
        }
    }

    /**
     * Nothing in this class sets the flag back to false after construction.
     */
    public void disableKeyEventEnter() {
        enterKeyDisabled = true;
    }

    /**
     * Without focus the whole text is used; min and max of the selection ends handle reversed
     * selections. It works on a copy from subSequence and walks spans from last to first, so
     * earlier offsets stay valid while later ones change. Each emoticon span's text is replaced by
     * its simple format, and other ReplacementSpans such as cards are dropped together with their
     * placeholder.
     */
    private void cutOrCopy(boolean copyOnly) {
        int selStart = 0;
        int selEnd = length();
        if (isFocused()) {
            final int selectionStart = getSelectionStart();
            final int selectionEnd = getSelectionEnd();

            selStart = Math.max(0, Math.min(selectionStart, selectionEnd));
            selEnd = Math.max(0, Math.max(selectionStart, selectionEnd));
        }
        // The cast relies on the editable's subSequence returning an Editable; if this throws,
        // onTextContextMenuItem falls back to the platform action.
        Editable editable = (Editable) getEditableText().subSequence(selStart, selEnd);
        ReplacementSpan[] spans = editable.getSpans(0, editable.length(), ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            for (int i = spans.length - 1; i >= 0; i--) {
                int start = editable.getSpanStart(spans[i]);
                int end = editable.getSpanEnd(spans[i]);
                if (spans[i] instanceof EmotSpan || spans[i] instanceof EmotImageSpanBase) {
                    // The replacement is inserted at end before start..end is deleted, so it lands
                    // where the span was: a span at 3..7 gets text inserted at 7, then 3..7 is
                    // removed, leaving the new text starting at 3.
                    editable.insert(end, ZyEditorHelper.getEmotSimpleFormat(editable.toString().substring
                            (start, end)));
                }
                editable.delete(start, end);
            }
        }
        copyToClipboard(editable.toString());
        // Moving the cursor to selEnd collapses the selection; for a cut, deleting
        // selStart..selEnd then leaves the cursor at selStart.
        setSelection(selEnd);
        if (!copyOnly) {
            getEditableText().delete(selStart, selEnd);
        }
    }

    /**
     * Replaces the selection, or the whole text when unfocused, with the clipboard text as a plain
     * string, so clip styling is lost. The replace still passes through the input filters and the
     * text watcher, so max-length and newline rules apply. If the clipboard has no text, the
     * selection is only collapsed.
     */
    private void pasteFromClipboard() {
        int selStart = 0;
        int selEnd = length();

        if (isFocused()) {
            final int selectionStart = getSelectionStart();
            final int selectionEnd = getSelectionEnd();
            selStart = Math.max(0, Math.min(selectionStart, selectionEnd));
            selEnd = Math.max(0, Math.max(selectionStart, selectionEnd));
        }
        setSelection(selEnd);

        CharSequence text = getClipboardText();
        if (text != null) {
            String source = text.toString();
            if (enterKeyDisabled) {
                // Only "\n" is removed; carriage returns are kept.
                source = source.replaceAll("\n", "");
            }
            getEditableText().replace(selStart, selEnd, source);
        }
    }

    private void copyToClipboard(CharSequence text) {
        ClipboardManager manager = (ClipboardManager) getContext().getSystemService
                (Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Reads the last item of the primary clip. getText is null for non-text items, which makes
     * paste a no-op.
     */
    private CharSequence getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence paste;
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            paste = clip.getItemAt(clip.getItemCount() - 1).getText();
            return paste;
        } else {
            return null;
        }
    }

    /**
     * Parses through ZyEditorHelper, then refreshSpans wires every EditorSpan to this view's
     * shared listener and re-reports the card counts.
     */
    public void setTextFormated(String string) {
        setText(ZyEditorHelper.fromHtml(string));
        refreshSpans();
    }

    public void setTextFormated(ParserResultInfo parserResultInfo) {
        setText(ZyEditorHelper.fromHtml(parserResultInfo));
        refreshSpans();
    }

    /**
     * The key is stored even when no draft is found, so a later saveCache writes under it.
     * mDraftExt is set only when a draft loads.
     */
    public void setTextFromCache(int type, String key) {
        draftKey = key;
        ParserResultInfo info = DraftStorage.loadDraft(type, key);
        if (info != null) {
            setTextFormated(info);
            mDraftExt = info.draftExt;
        }
    }

    /**
     * Serializes the current content through getParserResultInfo and attaches mDraftExt before
     * storing.
     */
    public void saveCache(int type) {
        if (!StringUtil.isEmpty(draftKey)) {
            ParserResultInfo info = getParserResultInfo();
            info.draftExt = mDraftExt;
            DraftStorage.saveDraft(type, draftKey, info);
        }
    }

    /**
     * Clearing the key makes later saveCache calls do nothing until setTextFromCache runs again.
     */
    public void deleteCache(int type) {
        if (!StringUtil.isEmpty(draftKey)) {
            DraftStorage.deleteDraft(type, draftKey);
            draftKey = null;
        }
    }

    /**
     * Puts the cursor at the end, attaches the shared listener to every EditorSpan, and reports
     * counts. One callback is shared by all emoticon spans, and any drawable invalidation routes
     * to onStateChanged(null), which clears the shadow layer.
     */
    private void refreshSpans() {
        setSelection(getEditableText().length());
        EditorSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorSpan.class);
        if (spans != null && spans.length > 0) {
            for (EditorSpan span : spans) {
                span.setListener(getSpanListener());
            }
        }

        notifyImgCount();
        notifyBookCount();
        EmotSpan[] emotSpans = getEditableText().getSpans(0, getEditableText().length(), EmotSpan.class);
        if (emotSpans != null && emotSpans.length > 0) {
            EmotSpan.InvalidateCallback callback = new EmotSpan.InvalidateCallback() {
                @Override
                public void invalidateDrawable(@NonNull Drawable drawable) {
                    getSpanListener().onStateChanged(null);
                }
            };
            for (EmotSpan span : emotSpans) {
                span.setEmotCallback(callback);
            }
        }
    }

    /**
     * Returns only the content field of the parse result; draftExt and other fields are dropped.
     */
    public String getTextFormated() {
        ParserResultInfo info = getParserResultInfo();
        return info.content;
    }

    public ParserResultInfo getParserResultInfo() {
        return ParserResultHelper.toResultInfo(getEditableText());
    }

    public void setZyTextWatcher(ZyTextWatcher zyWatcher) {
        this.zyTextWatcher = zyWatcher;
    }

    public void setZyUIUpdateListener(UIUpdateListener listener) {
        this.uiUpdateListener = listener;
    }

    public void setZyOnLongClickListener(OnZyLongClickListener listener) {
        this.longClickListener = listener;
    }

    /**
     * Uses the span-aware count from getLength, not the raw character count.
     */
    public int getLengthFormated() {
        return getLength(getEditableText());
    }

    /**
     * The editor action is consumed only when Enter is disabled and the action carries an Enter
     * key event. On long click, a press that became a drag is consumed silently; otherwise
     * longClickListener runs and false is returned, so the platform long-press still happens. The
     * return value of onLongClick2 is ignored.
     */
    private void initView() {
        enterKeyDisabled = false;
        addTextChangedListener(textWatcher);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return enterKeyDisabled && event != null && event.getKeyCode() == KeyEvent
                        .KEYCODE_ENTER;
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!longPressConsumed && longClickListener != null) {
                    longClickListener.onLongClick2(v);
                }
                return longPressConsumed;
            }
        });
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (uiUpdateListener != null) {
            updateStyleFlags();
            updateSpanStyles();
            boolean isBold = (cursorStyleFlags & BOLD_FLAG) > 0;
            boolean isRed = (cursorStyleFlags & RED_FLAG) > 0;

            uiUpdateListener.onBoldChanged(isBold);
            uiUpdateListener.onRedChanged(isRed);
        }
    }

    public boolean isCurCursorBold() {
        return (cursorStyleFlags & BOLD_FLAG) > 0;
    }

    public boolean isCurCursorRed() {
        return (cursorStyleFlags & RED_FLAG) > 0;
    }

    /**
     * Replaces every existing input filter with this single one.
     */
    public void setMaxLength(int maxlength) {
        setFilters(new InputFilter[]{new MaxLengthFilter(maxlength)});
    }

    public void setMaxLength(int maxlength, String toastMsg) {
        setFilters(new InputFilter[]{new MaxLengthFilter(maxlength, toastMsg)});
    }

    /**
     * Type 0 inserts the plain character. Otherwise the save-format text is inserted and an
     * EmotSpan covers it, and onAfterChanged is called again so the watcher sees the attached
     * span.
     */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat format, boolean ignoreType) {
        int offset = getSelectionStart();
        if (format.type == 0)
            getEditableText().insert(offset, format.strChar);
        else {
            String text = ZyEditorHelper.getStrSaveFormat(format, ignoreType);
            int lenBefore = getEditableText().length();
            getEditableText().insert(offset, text);
            // The span is attached only if no filter shortened the insert: with length 10 and a
            // 6-character text it needs 16; if MaxLengthFilter returned "", the length stays 10
            // and no span is added.
            if (getEditableText().length() == lenBefore + text.length()) {
                getEditableText().setSpan(new EmotSpan(text), offset, offset + text.length(), Spanned
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                if (zyTextWatcher != null)
                    zyTextWatcher.onAfterChanged(getEditableText());
            }
        }
    }

    /**
     * Null is ignored. The listener is attached before insertion, and the placeholder's insert
     * runs the watcher first, which may put a newline after it if another card starts right there.
     * The count cap is not checked here; notifyBookCount only reports whether MAX_INSERT_BOOK is
     * reached.
     */
    public void inputBookItem(BookInsertInfo bookInfo) {
        if (bookInfo == null) {
            return;
        }
        int offset = getSelectionStart();
        BookInsertSpan insertSpan = new BookInsertSpan(bookInfo);
        insertSpan.setListener(getSpanListener());
        getEditableText().insert(offset, PLACEHOLDER_TEXT);
        getEditableText().setSpan(insertSpan, offset, offset + PLACEHOLDER_TEXT.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        onSpanFocusChanged(offset);
        notifyBookCount();
        if (zyTextWatcher != null) {
            zyTextWatcher.onAfterChanged(getEditableText());
        }
    }

    /**
     * Same flow as inputBookItem for an image; an empty path is ignored and the image cap is only
     * reported, not enforced.
     */
    public void inputImg(String path, String address) {
        if (StringUtil.isEmpty(path)) {
            return;
        }
        int offset = getSelectionStart();
        ImageInsertSpan imgSpan = new ImageInsertSpan(path, address);
        imgSpan.setListener(getSpanListener());
        getEditableText().insert(offset, PLACEHOLDER_TEXT);
        getEditableText().setSpan(imgSpan, offset, offset + PLACEHOLDER_TEXT.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        onSpanFocusChanged(offset);
        notifyImgCount();
        if (zyTextWatcher != null) {
            zyTextWatcher.onAfterChanged(getEditableText());
        }
    }

    /**
     * Joins bookIds with commas in getSpans order, skipping spans without book info; returns an
     * empty string when there are none.
     */
    public String getBookIds() {
        StringBuilder builder = new StringBuilder();
        BookInsertSpan[] bookInsertSpans = getEditableText().getSpans(0, getEditableText().length(), BookInsertSpan.class);
        if (bookInsertSpans != null && bookInsertSpans.length > 0) {
            for (BookInsertSpan span : bookInsertSpans) {
                if (span.getBookInfo() != null) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(span.getBookInfo().bookId);
                }
            }
        }
        return builder.toString();
    }

    /**
     * True when there are no image spans; false as soon as any image span lacks insert info or
     * image URLs.
     */
    public boolean checkImgSpanValid() {
        ImageInsertSpan[] imgInsertSpans = getEditableText().getSpans(0, getEditableText().length(), ImageInsertSpan.class);
        if (imgInsertSpans != null && imgInsertSpans.length > 0) {
            for (ImageInsertSpan span : imgInsertSpans) {
                if (span.getImgInsertInfo() == null || !span.getImgInsertInfo().hasImageUrls()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lazily creates one listener shared by all spans. onClose deletes the text the span covers
     * and reapplies the cursor position, read right after the delete, on a later turn of the
     * message loop once the current event handling has finished.
     */
    private EditorSpan.InteractiveSpanListener getSpanListener() {
        if (this.spanListener == null) {
            this.spanListener = new EditorSpan.InteractiveSpanListener() {
                @Override
                public void onStateChanged(EditorSpan editSpan) {
                    clearShadow();
                }

                @Override
                public void onClose(EditorSpan span) {
                    int curStart = getEditableText().getSpanStart(span);
                    int curEnd = getEditableText().getSpanEnd(span);
                    getEditableText().delete(curStart, curEnd);
                    clearShadow();

                    final int selectionStart = getSelectionStart();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setSelection(selectionStart);
                        }
                    });
                }
            };
        }
        return this.spanListener;
    }

    /**
     * Derives both bits from the spans at the selection, then calls the updateCursor hook with
     * true.
     */
    private void updateStyleFlags() {
        if (isCursorBold()) {
            cursorStyleFlags |= BOLD_FLAG;
        } else {
            cursorStyleFlags &= (~BOLD_FLAG);
        }

        if (isCursorRed()) {
            cursorStyleFlags |= RED_FLAG;
        } else {
            cursorStyleFlags &= (~RED_FLAG);
        }
        updateCursor(true);
    }

    /**
     * Empty hook, called with true when flags come from spans and false when a style toggle sets
     * them.
     */
    public void updateCursor(boolean b) {

    }

    /**
     * Marks each EditorSpan selected only if it lies wholly inside the selection. For example,
     * with a selection of 4..9, a span at 5..6 is selected and one at 8..10 is not; a collapsed
     * cursor selects no one-character card.
     */
    private void updateSpanStyles() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        EditorSpan[] spans = getEditableText().getSpans(0, getEditableText().length(), EditorSpan.class);
        if (spans != null && spans.length > 0) {
            for (EditorSpan item : spans) {
                int s = getEditableText().getSpanStart(item);
                int e = getEditableText().getSpanEnd(item);
                if (s >= start && e <= end) {
                    item.setSelected(true);
                } else {
                    item.setSelected(false);
                }
            }
        }
    }

    /**
     * 清除阴影
     */
    private void clearShadow() {
        setShadowLayer(0, 0, 0, 0);
    }

    /**
     * When text grows with the bold bit set, a bold span covers the new text unless a bold
     * StyleSpan already overlaps it, for instance one whose inclusive end grew. With the bit
     * clear, an overlapping bold span starting before the insertion is cut back to end at start:
     * bold 0..3 grows to 0..4 when "d" is typed at 3 and is reset to 0..3. Red works the same way
     * but looks only at the first color span found.
     */
    private void applyStyleOnInsert(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        if (lengthAfter > lengthBefore) {
            boolean hasStyle = false;
            Editable editable = getEditableText();
            int end = start + lengthAfter;
            StyleSpan[] styleSpans = editable.getSpans(start, end, StyleSpan.class);
            if ((cursorStyleFlags & BOLD_FLAG) > 0) {
                hasStyle = true;
                if (styleSpans != null && styleSpans.length > 0) {
                    for (StyleSpan item : styleSpans) {
                        if (item.getStyle() == Typeface.BOLD) {
                            hasStyle = false;
                            break;
                        }
                    }
                }
                if (hasStyle) {
                    getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, start + lengthAfter, Spanned
                            .SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                if (styleSpans != null && styleSpans.length > 0) {
                    for (StyleSpan item : styleSpans) {
                        if (item.getStyle() == Typeface.BOLD) {
                            int s1 = getEditableText().getSpanStart(item);
                            // A span starting at or after start is left as it is.
                            if (s1 < start) {
                                getEditableText().removeSpan(item);
                                getEditableText().setSpan(item, s1, start, Spanned
                                        .SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                            break;
                        }
                    }
                }
            }

            ForegroundColorSpan[] colorSpans = getEditableText().getSpans(start, end, ForegroundColorSpan.class);
            if ((cursorStyleFlags & RED_FLAG) > 0) {
                // Red is added only if no ForegroundColorSpan of any color overlaps the new text.
                if ((colorSpans == null || colorSpans.length <= 0)) {
                    getEditableText().setSpan(new ForegroundColorSpan(Color.RED), start, start + lengthAfter, Spanned
                            .SPAN_EXCLUSIVE_INCLUSIVE);
                }
            } else {
                if (colorSpans != null && colorSpans.length > 0) {
                    int s1 = getEditableText().getSpanStart(colorSpans[0]);
                    if (s1 < start) {
                        getEditableText().removeSpan(colorSpans[0]);
                        getEditableText().setSpan(colorSpans[0], s1, start, Spanned
                                .SPAN_EXCLUSIVE_INCLUSIVE);
                    }
                }
            }
        } else if (lengthAfter == 0) {
            // On pure deletion, style spans collapsed to zero length at the deletion point are
            // removed so they don't stay in the text.
            CharacterStyle[] spans = getEditableText().getSpans(start, start, CharacterStyle.class);
            if (spans != null && spans.length > 0) {
                for (CharacterStyle item : spans) {
                    int s1 = getEditableText().getSpanStart(item);
                    int e = getEditableText().getSpanEnd(item);
                    if (s1 == start && s1 == e) {
                        getEditableText().removeSpan(item);
                    }
                }
            }
        }
    }

    /**
     * Removes bold or red inside the current selection while keeping the parts of spans outside
     * it.
     */
    private void clearStyleAt(int style) {
        int start = getSelectionStart();
        int end = getSelectionEnd();

        removeStyleSpans(style, start, end);
    }

    /**
     * style is Typeface.BOLD for bold or 2 for red foreground spans; any other value does nothing.
     * Each matching span overlapping start..end is removed and its outside parts recreated: bold
     * 2..10 with range 4..7 becomes bold 2..4 and 7..10. Every ForegroundColorSpan is removed
     * whatever its color, and the rebuilt pieces are red.
     */
    private void removeStyleSpans(int style, int start, int end) {
        if (end < start) {
            return;
        }
        Class class_ = null;
        if (Typeface.BOLD == style) {
            class_ = StyleSpan.class;
        } else if (style == 2) {
            class_ = ForegroundColorSpan.class;
        }
        if (class_ == null) {
            return;
        }
        Object[] spans = getEditableText().getSpans(start, end, class_);
        if (spans != null && spans.length > 0) {
            for (Object ss : spans) {
                if (Typeface.BOLD == style && ((StyleSpan) ss).getStyle() != style) {
                    continue;
                }
                int s = getEditableText().getSpanStart(ss);
                int e = getEditableText().getSpanEnd(ss);
                getEditableText().removeSpan(ss);
                if (s < start) {
                    CharacterStyle span1 = Typeface.BOLD == style ? new StyleSpan(style) : new ForegroundColorSpan(Color.RED);
                    getEditableText().setSpan(span1, s, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (e > end) {
                    CharacterStyle span2 = Typeface.BOLD == style ? new StyleSpan(style) : new ForegroundColorSpan(Color.RED);
                    getEditableText().setSpan(span2, end, e, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }
    }

    /**
     * Looks only at the first bold StyleSpan in getSpans order. For a cursor at p, the span must
     * start before p and reach p, so the character before the cursor decides: with bold 3..6,
     * cursor 3 gives false and 4 to 6 give true. For a range, the span must cover the whole
     * selection.
     */
    private boolean isCursorBold() {
        boolean ishasBold = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end)
            return ishasBold;
        StyleSpan[] bolds = getEditableText().getSpans(start, end, StyleSpan.class);
        if (bolds != null && bolds.length > 0) {
            for (StyleSpan bold : bolds) {
                if (bold.getStyle() == Typeface.BOLD) {
                    int curStart = getEditableText().getSpanStart(bold);
                    int curEnd = getEditableText().getSpanEnd(bold);
                    if (start == end) {
                        ishasBold = (curStart < start && curEnd >= start);
                    } else {
                        ishasBold = ((curStart <= start) && (curEnd >= end));
                    }
                    return ishasBold;
                }
            }
        }
        return ishasBold;
    }

    /**
     * Same rule as isCursorBold, using the first ForegroundColorSpan of any color.
     */
    private boolean isCursorRed() {
        boolean hasRed = false;
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end)
            return hasRed;
        ForegroundColorSpan[] colors = getEditableText().getSpans(start, end, ForegroundColorSpan.class);
        if (colors != null && colors.length > 0) {
            int curStart = getEditableText().getSpanStart(colors[0]);
            int curEnd = getEditableText().getSpanEnd(colors[0]);
            if (start == end) {
                hasRed = (curStart < start && curEnd >= start);
            } else {
                hasRed = ((curStart <= start) && (curEnd >= end));
            }
        }
        return hasRed;
    }

    /**
     * With a collapsed cursor only the flag is set, so applyStyleOnInsert bolds the next typed
     * text. With a range, existing bold is removed and split first, then one bold span covers the
     * range; the flag is not changed in that case.
     */
    public void setStyleBold() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end)
            return;
        if (start == end) {
            cursorStyleFlags |= BOLD_FLAG;
            updateCursor(false);
            return;
        }
        removeStyleSpans(Typeface.BOLD, start, end);
        getEditableText().setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Clears the bold flag whether or not the selection held any bold text.
     */
    public void clearStyleBold() {
        clearStyleAt(Typeface.BOLD);
        cursorStyleFlags &= (~BOLD_FLAG);
        updateCursor(false);
    }

    /**
     * Same as setStyleBold, with red foreground spans and RED_FLAG.
     */
    public void setStyleColorRed() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end)
            return;
        if (start == end) {
            cursorStyleFlags |= RED_FLAG;
            updateCursor(false);
            return;
        }
        removeStyleSpans(2, start, end);
        getEditableText().setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Clears the red flag whether or not the selection held any red text.
     */
    public void clearStyleColorRed() {
        clearStyleAt(2);
        cursorStyleFlags &= (~RED_FLAG);
        updateCursor(false);
    }

    /**
     * Uses ignoreType false.
     */
    public void inputEmot(ZyEditorHelper.EmotSaveFormat format) {
        inputEmot(format, false);
    }

    /**
     * Replays a backspace through the key handlers, so it behaves like a hardware delete,
     * including the whole-span removal in onTextChangedInternal.
     */
    public void delEmot() {
        onKeyDown(KeyEvent.KEYCODE_DEL, deleteKeyDownEvent);
        onKeyUp(KeyEvent.KEYCODE_DEL, deleteKeyUpEvent);
    }

    /**
     * Among ReplacementSpans overlapping 0..pos, scans from last to first for one ending exactly
     * at pos; returns null if none does.
     */
    private ReplacementSpan findReplacementSpanEndingAt(int pos) {
        ReplacementSpan[] spans = getEditableText().getSpans(0, pos, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            int i = spans.length - 1;
            for (; i >= 0; --i) {
                if (getEditableText().getSpanEnd(spans[i]) == pos) {
                    break;
                }
            }
            return i >= 0 ? spans[i] : null;
        }
        return null;
    }

    /**
     * True only if an EditorSpan starts exactly at pos; false when pos is at or past the end of
     * the text.
     */
    private boolean hasInteractiveSpanStartingAt(int pos) {
        if (pos < getEditableText().length()) {
            EditorSpan[] spans = getEditableText().getSpans(pos, getEditableText().length(), EditorSpan.class);
            for (EditorSpan span : spans) {
                if (getEditableText().getSpanStart(span) == pos) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares the span's remaining length with its full length: the emoticon key or source
     * length, or for an EditorSpan 0 when it now covers one character and a fixed 7 otherwise. It
     * returns true when characters are missing; for example, a source of 8 now covering 7 gives
     * true. Other ReplacementSpan types get len 0 and return false, and any exception also gives
     * false.
     */
    private boolean shouldDeleteSpan(ReplacementSpan span, int start, int end) {
        boolean res = false;
        try {
            int len = 0;
            if (span != null) {
                if (span instanceof EmotImageSpanBase) {
                    len = ((EmotImageSpanBase) span).getKey().length();
                } else if (span instanceof EmotSpan) {
                    len = ((EmotSpan) span).getSource().length();
                } else if (span instanceof EditorSpan) {
                    if (end - start == 1) {   // 正常删除fullview
                        len = 0;
                    } else {
                        len = 7;
                    }
                }
            }

            return end - start >= len ? false : true;
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * Empty hook, called with the offset of a newly inserted card.
     */
    private void onSpanFocusChanged(int start) {
    }

    /**
     * When a change removes text, every ImageInsertSpan overlapping the removed range is notified
     * through onRemove before it disappears.
     */
    private void onBeforeImgChange(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        if (lengthBefore > lengthAfter) {
            ImageInsertSpan[] spans = getEditableText().getSpans(start, start + lengthBefore, ImageInsertSpan.class);
            if (spans != null && spans.length > 0) {
                for (ImageInsertSpan span : spans) {
                    span.onRemove();
                }
            }
        }
    }

    /**
     * Steps run in order: style spans, count reports on shrink, newline rejection, whole-span
     * deletion, then newline separation. Each edit made here re-enters the watcher.
     */
    private void onTextChangedInternal(CharSequence s, int start, int lengthBefore, int lengthAfter) {
        applyStyleOnInsert(s, start, lengthBefore, lengthAfter);

        if (lengthAfter < lengthBefore) {
            notifyBookCount();
            notifyImgCount();
        }

        // For example, Enter typed at 5 gives lengthBefore 0 and lengthAfter 1 with "\n" at 5, so
        // that character is deleted again.
        if (enterKeyDisabled && lengthAfter == 1 && lengthBefore == 0 && s != null) {
            String input = s.toString();
            if ("\n".equals(input.subSequence(start, start + 1))) {
                getEditableText().delete(start, start + 1);
            }
        }

        // Example: an emoticon of 7 characters at 3..10 loses index 9 to a backspace; the span
        // becomes 3..9 and start 9 equals its end, so with 6 < 7 the rest at 3..9 is deleted.
        if (lengthBefore - lengthAfter == 1) {
        /* If we're removing from immediately after a ReplacementSpan, remove the whole
         * span. */
            ReplacementSpan replacementSpan = findReplacementSpanEndingAt(start);
            if (replacementSpan != null) {
                int spanEnd = getEditableText().getSpanEnd(replacementSpan);
                if (start == spanEnd) {
                    int spanStart = getEditableText().getSpanStart(replacementSpan);
                    if (shouldDeleteSpan(replacementSpan, spanStart, spanEnd)) {
                        getEditableText().delete(spanStart, spanEnd);
                    }
                }
            }
        }

        // When inserted text other than a lone newline ends where an EditorSpan starts, a newline
        // goes between them and the cursor sits before it. For example, typing "x" at 5 before a
        // card at 5 moves the card to 6, and "\n" is inserted at 6.
        if (lengthAfter > 0) {
            int end = start + lengthAfter;
            if (s.toString().length() >= end) {
                if (lengthAfter != 1 || !"\n".equals(s.toString().subSequence(start, end))) {
                    if (hasInteractiveSpanStartingAt(start + lengthAfter)) {
                        int pos = start + lengthAfter;
                        getEditableText().insert(pos, "\n");
                        setSelection(pos);
                    }
                }
            }
        }
    }

    /**
     * Reports only whether the cap is reached, not the count itself, and does nothing without a UI
     * listener.
     */
    private void notifyBookCount() {
        if (uiUpdateListener != null) {
            BookInsertSpan[] bookInsertSpans = getEditableText().getSpans(0, getEditableText().length(), BookInsertSpan.class);
            int bookCount = bookInsertSpans == null ? 0 : bookInsertSpans.length;
            uiUpdateListener.onBookCountChanged(bookCount >= MAX_INSERT_BOOK);
        }
    }

    /**
     * Same as notifyBookCount, for image spans against MAX_INSERT_IMG.
     */
    private void notifyImgCount() {
        if (uiUpdateListener != null) {
            ImageInsertSpan[] imgInsertSpans = getEditableText().getSpans(0, getEditableText().length(), ImageInsertSpan.class);
            int imgCount = imgInsertSpans == null ? 0 : imgInsertSpans.length;
            uiUpdateListener.onImgCountChanged(imgCount >= MAX_INSERT_IMG);
        }
    }

    /**
     * Returns 0 for null. For example, a 20-character text with one card placeholder gives 19;
     * adding a span over 5..15 whose first '_' is at 8 gives 19 - 10 + (3 + 2) = 14.
     */
    public static int getLength(Spanned spanned) {
        if (spanned == null) {
            return 0;
        }
        int length = spanned.length();
        ReplacementSpan[] spans = spanned.getSpans(0, length, ReplacementSpan.class);
        if (spans != null && spans.length > 0) {
            String text = spanned.toString();
            for (ReplacementSpan span : spans) {
                int spanStart = spanned.getSpanStart(span);
                int spanEnd = spanned.getSpanEnd(span);
                if (span instanceof EditorSpan) {
                    length -= spanEnd - spanStart;
                } else {
                    // other spans count up to the first '_' after their start, plus two
                    length = length - (spanEnd - spanStart) + (text.indexOf("_", spanStart) - spanStart + 2);
                }
            }
        }
        return length;
    }

    /**
     * Mirrors TextWatcher; onAfterChanged is also called an extra time by the insert methods after
     * a span is attached.
     */
    public interface ZyTextWatcher {
        void onBeforeChanged(CharSequence s, int start, int lengthBefore, int lengthAfter);

        void onChanged(CharSequence s, int start, int lengthBefore, int lengthAfter);

        void onAfterChanged(Editable s);
    }

    /**
     * Bold and red states arrive after each selection change; the count flags are true once the
     * limit is reached.
     */
    public interface UIUpdateListener {
        void onBoldChanged(boolean boldEnable);

        void onRedChanged(boolean redEnable);

        void onBookCountChanged(boolean maxOvered);

        void onImgCountChanged(boolean maxOvered);
    }

    /**
     * The return value is ignored by the long-click handler in initView.
     */
    public interface OnZyLongClickListener {
        boolean onLongClick2(View view);
    }

    /**
     * Counts length with getLength. Input with special spans, or text that parses as an emoticon
     * save format, is accepted or rejected as a unit; plain text is cut to fit without splitting a
     * surrogate pair. A toast is shown whenever input is rejected or cut, if a message was given.
     */
    private static class MaxLengthFilter implements InputFilter {
        private final int mMaxLength;
        private final String mToastMessage;

        public MaxLengthFilter(int max) {
            this(max, "");
        }

        public MaxLengthFilter(int max, String msg) {
            mMaxLength = max;
            mToastMessage = msg;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Remaining allowance after the replaced range is freed: with max 100, a dest count of
            // 98 and nothing replaced, keep is 2. The replaced range is measured in raw
            // characters.
            int keep = mMaxLength - (getLength(dest) - (dend - dstart));

            int spanLength = measureSpanLength(source, start, end);
            if (spanLength > 0) {
                // A unit that fits is accepted unchanged by returning null; otherwise it is
                // rejected entirely.
                if (keep >= spanLength) {
                    return null;
                }
                if (!StringUtil.isEmpty(mToastMessage)) {
                    APP.showToast(mToastMessage);
                }
                return "";
            } else if (keep <= 0) {
                if (!StringUtil.isEmpty(mToastMessage)) {
                    APP.showToast(mToastMessage);
                }
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // keep becomes an absolute end index: keep 2 on "abcd" from 0 returns "ab". A
                // trailing high surrogate is dropped so a pair isn't split, and if that leaves
                // nothing, "" is returned.
                keep += start;
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }
                if (keep < end) {
                    if (!StringUtil.isEmpty(mToastMessage)) {
                        APP.showToast(mToastMessage);
                    }
                }
                return source.subSequence(start, keep);
            }
        }

        /**
         * -1 means the input is treated as plain text. For a Spanned source, the span-aware length
         * of the slice is returned only when it differs from the raw length. A slice made only of
         * EditorSpans measures 0 and then takes the plain-text branches. A plain source of 9 to
         * 199 characters that parses as an emoticon save format counts as 2 plus its name length.
         */
        private int measureSpanLength(CharSequence source, int start, int end) {
            int res = -1;
            if (source instanceof Spanned) {
                CharSequence seq = source.subSequence(start, end);
                int length = getLength((Spanned) seq);
                if (seq.length() != length) {
                    return length;
                }
            } else {
                if (end - start > 8) {
                    String str = source.subSequence(start, end).toString();
                    if (str.length() < 200) {
                        ZyEditorHelper.EmotSaveFormat format = ZyEditorHelper.getEmotSaveFormat(str);
                        if (format != null) {
                            return 2 + format.name.length();
                        }
                    }
                }
            }
            return res;
        }

        public int getMaxLength() {
            return mMaxLength;
        }
    }
}
