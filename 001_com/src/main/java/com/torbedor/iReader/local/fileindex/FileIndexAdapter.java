/*
 * Backs a list of file rows mixed with header rows, and keeps a running count of selected rows
 * that every selection change reports to the Handler, with the count in arg1 and messageArg in
 * arg2. The items list is held by reference, so removeItem, removeTitles and sortBy also change
 * the caller's list. Which rows can be selected depends on presenter.isFromWifi(): in that mode,
 * rows with upload status 0 or 4; otherwise, rows not yet imported. sortBy removes the headers,
 * sorts through FileSortComparators, puts headers back through FileIndexManager and records the
 * sort type on the presenter. Highlighting in getView uses the keyword and pattern prepared by
 * setKeyword.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.filelocal.FileLocalUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.LocalBookPresenter;

import app.browser.ExtensionFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileIndexAdapter extends BaseAdapter {

    /**
     * item view type: 文件索引dialog item
     */
    private static final int INDEX_ITEM = 0;
    /**
     * item view type: 文件索引dialog（a,b,c,d,e）title item
     */
    private static final int FASTINDEX_TITLE_ITEM = 1;
    
    /**
     * Changed by single increments and decrements in the click listeners and removeItem; only
     * recountSelected rebuilds it from the items' mSelect flags.
     */
    private int selectedCount;//选择计数
    
    /**
     * Supplies the wifi-mode flag that changes the selection rules, and stores the sort type that
     * sortBy reads and writes.
     */
    private LocalBookPresenter presenter ;

    private LayoutInflater inflater = null;

    private Activity activity = null;
    /**
     * Not copied: removeItemAndTitle, removeTitles and sortBy edit this same list in place.
     */
    private ArrayList<FileIndexItem> items = null;// 当前文件集合
    private Handler handler = null;

    private String keyword;
    /**
     * The keyword with '.' and '*' escaped so that getView can use it as a regular expression; it
     * is replaced only when a non-empty keyword is set.
     */
    private String highlightPattern;
    private String[] specialChars = {".", "*"};
    /**
     * Returned as arg2 of every selection message, so the handler can tell which adapter sent it.
     */
    private int messageArg;

    /**
     * The count starts at zero and the mSelect flags in the given items are not read;
     * recountSelected rebuilds the count from those flags.
     */
    public FileIndexAdapter(Activity activity, ArrayList<FileIndexItem> items, Handler handler, int messageArg,LocalBookPresenter presenter) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.handler = handler;
        this.messageArg = messageArg;
        selectedCount = 0; //清空选择
        this.presenter = presenter ;
    }

    /**
     * Resets the count but leaves the new items' mSelect flags as they are, and sends no message
     * to the handler.
     */
    public void setItems(ArrayList<FileIndexItem> items) {
        // 清空选择
        selectedCount = 0;
        this.items = items;
        notifyDataSetChanged();
    }

    public void updateItemFile(FileIndexItem fileIndexItem, String path) {
        // A null item or an empty path is ignored, and no redraw happens.
        if (fileIndexItem == null || TextUtils.isEmpty(path)) return;
        File file = new File(path);
        fileIndexItem.updateFile(file);
        notifyDataSetChanged();
    }

    /**
     * 移除对应索引
     *
     * @param file
     */
    public void removeItem(FileIndexItem file) {
        if (file == null) return;
        // This also drops a header that would be left with no rows under it.
        removeItemAndTitle(file);
        // The count goes down only if the removed row was selected, so the handler hears of the
        // change only in that case.
        if (file.mSelect) {
            selectedCount--;
            notifySelectionChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * 减少计数
     *
     * @param count
     */
    public void reduceSelectedCount(int count) {
        selectedCount -= count;
        // Clamps at zero. For example, a count of 2 reduced by 5 gives -3, which is stored as 0.
        selectedCount = selectedCount <= 0 ? 0 : selectedCount;
        notifySelectionChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
    
    /**可进行选择的数目(非标题)*/
    public int getSelectableCount(){
    	// Counts non-title rows that get a checkbox in getView: in wifi mode, upload status 0 or
    	// 4; otherwise, rows that are not imported. The presenter is used without a null check
    	// here.
    	int count = 0 ;
    	if(items == null) return 0 ;
    	for(int i = 0 , size = items.size() ; i < size ; i++){
    		FileIndexItem item = items.get(i) ;
    		if(item.isTitle()) continue ;
    		if(presenter.isFromWifi()){
    			if(item.mUploadStatus==0||item.mUploadStatus==4){
    				count ++ ;
    			}
    		}else{
    			if(!item.isImport()){
    				count ++ ;
    			}
    		}
    	}
    	return count ;
    }

    public FileIndexItem getItemAt(int index) {
        // Returns null for any index at or past the end; size >= index + 1 is the same test as
        // index < size.
        return (items != null && items.size() >= index + 1) ? items.get(index) : null;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) return FASTINDEX_TITLE_ITEM;
        FileIndexItem item = items.get(position);
        // Returns the item's own mUIType, which must stay below getViewTypeCount.
        return item.mUIType;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Escapes the keyword one character at a time. For example, "a.b" becomes "a\.b". A null or
     * empty keyword keeps the old pattern, but getView then skips highlighting because the keyword
     * is empty.
     */
    public void setKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < keyword.length(); i++) {
                String single = keyword.substring(i, i + 1);
                for (int j = 0; j < specialChars.length; j++) {
                    if (specialChars[j].equals(single)) {
                        single = "\\" + single;
                        break;
                    }
                }
                builder.append(single);
            }
            highlightPattern = builder.toString();
        }
        this.keyword = keyword;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case INDEX_ITEM: {
                ItemViewHolder itemViewHolder;
                // A new row is inflated and its views are cached in a holder; a recycled row gets
                // its holder back from the tag.
                if (view == null) {
                    itemViewHolder = new ItemViewHolder();
                    view = inflater.inflate(R.layout.file_browser_edititem_index, null);
                    itemViewHolder.nameText = (TextView) view.findViewById(com.torbedor.ad.R.id.text);
                    itemViewHolder.iconTitle = (TextView) view.findViewById(R.id.icon_title);
                    itemViewHolder.typeText = (TextView) view.findViewById(R.id.item_type);
                    itemViewHolder.sizeText = (TextView) view.findViewById(R.id.item_size);
                    itemViewHolder.selectBox = (AppCompatCheckBox) view.findViewById(R.id.selectBox);
                    itemViewHolder.importText = (TextView) view.findViewById(R.id.tvinclude);
                    itemViewHolder.serverIcon = view.findViewById(R.id.item_in_server);
                } else {
                    itemViewHolder = (ItemViewHolder) view.getTag();
                }
                // Kept final because the click listeners below toggle this item's selection.
                final FileIndexItem file = getItemAt(position);
                itemViewHolder.fileItem = file;
                //第一个item上方没有间隔线
                if (position == 0) {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }
                view.setTag(itemViewHolder);
                bindBookType(itemViewHolder.iconTitle, file);
                //高亮显示
                if (!TextUtils.isEmpty(keyword) && file.mFileName.contains(keyword)) {
                    try {
                        String replace = file.mFileName.replaceAll(
                                highlightPattern, "<font color='#E8554D'>" + keyword + "</font>"
                        );
                        itemViewHolder.nameText.setText(Html.fromHtml(replace));
                    } catch (Exception e) {
                        itemViewHolder.nameText.setText(file.mFileName);
                    }
                } else {
                    itemViewHolder.nameText.setText(file.mFileName);
                }
                String fileSize = Util.getFileSizeFormatStr(file.mFileSize);
                // An empty formatted size is shown as "0B".
                if (fileSize.equals("")) fileSize = "0B";
                itemViewHolder.typeText.setText(fileSize);
                // The view held in sizeText shows the creation date, while typeText above shows
                // the size.
                String sizeText = FileLocalUtil.formatDate(file.mCreateTime);
                itemViewHolder.sizeText.setText(sizeText);
                // In wifi mode, rows with upload status 0 or 4 become selectable by tapping
                // anywhere on the row. All other rows show the sent label and cannot be tapped.
                if(presenter!=null&&presenter.isFromWifi()){
                	itemViewHolder.importText.setText(R.string.wifi_client_sended);
                	if(file.mUploadStatus==0||file.mUploadStatus==4){
                		itemViewHolder.selectBox.setVisibility(View.VISIBLE);
                    	itemViewHolder.importText.setVisibility(View.INVISIBLE);
                    	view.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.selector_local_item_back));
                    	final AppCompatCheckBox box = itemViewHolder.selectBox ;
						// A new listener is set on every bind because rows are recycled. It flips
						// the item's flag, changes the count and syncs the checkbox.
						view.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								file.mSelect = !file.mSelect ;
								if(file.mSelect){
									selectedCount++ ;
								}else{
									selectedCount--;
								}
								box.setChecked(file.mSelect);
								notifySelectionChanged() ;
							}
						});
                	}else{
                		itemViewHolder.selectBox.setVisibility(View.INVISIBLE);
                    	itemViewHolder.importText.setVisibility(View.VISIBLE);
                    	view.setBackgroundColor(APP.getResources().getColor(R.color.color_fffcfcfc));
                    	// Clears any listener left from an earlier binding of this recycled row,
                    	// so a row that cannot be selected does not toggle.
                    	view.setOnClickListener(null);
                	}
                }else if (file.isImport()) {
                    //已导入
                    itemViewHolder.selectBox.setVisibility(View.INVISIBLE);
                    itemViewHolder.importText.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.selectBox.setVisibility(View.VISIBLE);
                    itemViewHolder.importText.setVisibility(View.INVISIBLE);
                }
                // The server icon shows when the item is marked as in the server or has upload
                // status 5.
                itemViewHolder.serverIcon.setVisibility(file.mIsInServer||file.mUploadStatus==5?View.VISIBLE : View.INVISIBLE);
                // The checkbox uses a click listener, not a checked-change listener, so this
                // setChecked call does not change selectedCount.
                itemViewHolder.selectBox.setChecked(file.mSelect);
                // The checkbox toggles its own checked state on a tap, so this listener only flips
                // the item's flag to match and updates the count.
                itemViewHolder.selectBox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						file.mSelect = !file.mSelect ;
						if(file.mSelect){
							selectedCount++ ;
						}else{
							selectedCount--;
						}
						notifySelectionChanged() ;
					}
                });
                break;
            }
            case FASTINDEX_TITLE_ITEM: {
                LabelViewHolder labelViewHolder;
                if (view == null) {
                    labelViewHolder = new LabelViewHolder();
                    view = inflater.inflate(R.layout.file_browser_label_layout_index, null);
                    labelViewHolder.labelText = (TextView) view.findViewById(R.id.file_list_label_text);
                    view.setTag(labelViewHolder);
                } else {
                    labelViewHolder = (LabelViewHolder) view.getTag();
                }
                FileIndexItem file = getItemAt(position);
                labelViewHolder.labelItem = file;
                //第一个item上方没有间隔线
                if (position == 0) {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.file_list_label_line).setVisibility(View.VISIBLE);
                }
                view.setTag(labelViewHolder);
                // Title codes 1 to 4 stand for ranges and get their label from
                // FileLocalUtil.getRangeLabel; any other character is shown as it is.
                char letterChar = file.mTitle;
                String labelTitle = letterChar <= 0x04 && letterChar >= 0x01 ?
                        FileLocalUtil.getRangeLabel(letterChar) : String.valueOf(file.mTitle);
                labelViewHolder.labelText.setText(labelTitle);
                break;
            }
            default:
                break;
        }
        return view;
    }

    public static class LabelViewHolder {
        // 标签文字view
        public TextView labelText;
        // 标签选择CheckBox
        public CheckBox labelCheckBox;
        public FileIndexItem labelItem;
    }

    public static class ItemViewHolder {
        // 文件名view
        public TextView nameText;
        // 文件其他信息1view
        public TextView typeText;
        // 文件其他信息2view
        public TextView sizeText;
        //文件类型标题view
        public TextView iconTitle;
        // 是否导入view
        public TextView importText;
        // 勾选CheckBox
        public AppCompatCheckBox selectBox;
        // 文件view holder 持有的文件项
        public FileIndexItem fileItem;
        public TextView spareTextA;
        public TextView spareTextB;
        // 是否在服务器中
        public View serverIcon;
    }

    /**
     * Maps the item's book type code to a badge text and color, with gray by default. Code 4
     * leaves the text empty. Unlisted codes use getFileType: "TXT" turns blue, extensions in the
     * audio table get the video badge, and font extensions get the ttf badge.
     */
    private void bindBookType(TextView view, FileIndexItem file) {
        if (view == null || file == null) {
            return;
        }
        String text = "";
        int res = R.drawable.shape_local_book_type_gray;
        switch (file.mBookType) {
            case 2:
                text = APP.getString(R.string.local_book_type_umd);
                break;
            case 3:
                text = APP.getString(R.string.local_book_type_chm);
                break;
            case 4:
                break;
            case 5:
            case 24:
                text = APP.getString(R.string.local_book_type_epub);
                res = R.drawable.shape_local_book_type_green;
                break;
            case 8:
                text = APP.getString(R.string.local_book_type_ebk2);
                break;
            case 9:
                text = APP.getString(R.string.local_book_type_ebk3);
                break;
            case 12:
                text = APP.getString(R.string.local_book_type_pdf);
                res = R.drawable.shape_local_book_type_orange;
                break;
            case 14:
                text = APP.getString(R.string.local_book_type_doc);
                res = R.drawable.shape_local_book_type_blue;
                break;
            case 15:
                text = APP.getString(R.string.local_book_type_docx);
                res = R.drawable.shape_local_book_type_blue;
                break;
            case 16:
                text = APP.getString(R.string.local_book_type_wps);
                res = R.drawable.shape_local_book_type_blue;
                break;
            case 17:
                text = APP.getString(R.string.local_book_type_xls);
                res = R.drawable.shape_local_book_type_green;
                break;
            case 18:
                text = APP.getString(R.string.local_book_type_xlsx);
                res = R.drawable.shape_local_book_type_green;
                break;
            case 19:
                text = APP.getString(R.string.local_book_type_et);
                res = R.drawable.shape_local_book_type_green;
                break;
            case 20:
                text = APP.getString(R.string.local_book_type_ppt);
                res = R.drawable.shape_local_book_type_orange;
                break;
            case 21:
                text = APP.getString(R.string.local_book_type_pptx);
                res = R.drawable.shape_local_book_type_orange;
                break;
            case 22:
                text = APP.getString(R.string.local_book_type_dps);
                res = R.drawable.shape_local_book_type_orange;
                break;
            case 25:
                text = APP.getString(R.string.local_book_type_mobi);
                break;
            case 29:
                text = APP.getString(R.string.local_book_type_hwn);
                res = R.drawable.shape_local_book_type_blue;
                break;
            default:
                text = file.getFileType();
                if (text.equalsIgnoreCase("TXT")) {
                    res = R.drawable.shape_local_book_type_blue;
                } else if (isVideoType(text)) {
                    res = R.drawable.shape_local_book_type_video;
                } else if (isTtfType(text)) {
                    res = R.drawable.shape_local_book_type_ttf;
                }
                break;
        }
        view.setText(text);
        view.setBackgroundDrawable(APP.getResources().getDrawable(res));
        // Text longer than three characters gets the small font size. For example, "TXT" has 3
        // characters and keeps the large size.
        if (text.length() > 3) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().
                    getDimension(R.dimen.local_book_type_font_size_small));
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().
                    getDimension(R.dimen.local_book_type_font_size_large));
        }
    }

    /**
     * 移除对应项及其标题
     *
     * @param file
     */
    public void removeItemAndTitle(FileIndexItem file) {
        // Removes a row, and also removes its header when the header would be left with no rows.
        // The row is removed before the header above it, so upIndex still points at the header.
        // For example, in [T_A, x, T_B, y], removing x finds titles on both sides and leaves [T_B,
        // y]. This method does not redraw the list; removeItem does that.
        if (items == null || items.size() == 0) return;
        int index = items.indexOf(file);
        if (index < 0) return;
        // When the last row goes, a header just above it would have nothing left under it, so both
        // are removed.
        if (index == (items.size() - 1)) {//已经是最后一项
            int upIndex = index - 1;
            if (upIndex < 0) {
                items.remove(index);
                return;
            }
            if (items.get(upIndex).isTitle()) {
                items.remove(index);
                items.remove(upIndex);
            } else {
                items.remove(index);
            }
        } else {
            int upIndex = index - 1;
            int downIndex = index + 1;
            // A row at index 0 has no header above it, so only the row itself is removed.
            if (upIndex >= 0 && downIndex <= items.size() - 1) {
                FileIndexItem up = items.get(upIndex);
                FileIndexItem down = items.get(downIndex);
                if (up.isTitle() && down.isTitle()) {
                    items.remove(index);
                    items.remove(upIndex);
                } else {
                    items.remove(index);
                }
            } else {
                items.remove(index);
            }
        }
    }


    /**
     * 全选
     */
    public void selectAll() {
        // In wifi mode, every non-title row is selected whatever its upload status. Otherwise,
        // imported rows and titles are deselected. When the list is empty, the count is set to
        // zero but no message is sent.
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, size = items.size(); i < size; i++) {
                FileIndexItem fileIndexItem = items.get(i);
                if ((!presenter.isFromWifi()&&fileIndexItem.isImport())
                		||fileIndexItem.isTitle()) {
                    fileIndexItem.mSelect = false;
                } else {
                    fileIndexItem.mSelect = true;
                    selectedCount++;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * 重新列出当前选中数目
     */
    public void recountSelected() {
        // Rebuilds the count from the mSelect flags, skipping titles, and reports it. When the
        // list is empty, no message is sent.
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, size = items.size(); i < size; i++) {
                FileIndexItem fileIndexItem = items.get(i);
                if (fileIndexItem.mSelect && !fileIndexItem.isTitle()) {
                    selectedCount++;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * 清除全选
     */
    public void clearSelection() {
        // 清空选择
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, size = items.size(); i < size; i++) {
                FileIndexItem fileIndexItem = items.get(i);
                if (fileIndexItem.mSelect) {
                    fileIndexItem.mSelect = false;
                }
            }
            notifySelectionChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * 清除全选(不刷新页面)
     */
    public void clearSelectionQuiet() {
        // Like clearSelection, but sends no message to the handler and does not redraw the list.
        selectedCount = 0;
        if (items != null && items.size() > 0) {
            for (int i = 0, size = items.size(); i < size; i++) {
                FileIndexItem fileIndexItem = items.get(i);
                if (fileIndexItem.mSelect) {
                    fileIndexItem.mSelect = false;
                }
            }
        }
    }


    /**
     * 获得集合对象
     */
    public ArrayList<FileIndexItem> getItems() {
        return items;
    }

    /**
     * 获得选中集合
     */
    public ArrayList<FileIndexItem> getSelectedItems() {
        // In either mode, returns only selected rows with upload status 0 or 4; items is read
        // without a null check.
        ArrayList<FileIndexItem> selectedItems = new ArrayList<FileIndexItem>();
        for (int i = 0; i < items.size(); i++) {
            FileIndexItem item = items.get(i);
            if ( item.mSelect) {
            	if((item.mUploadStatus == 0||item.mUploadStatus==4 )){
            		
            		selectedItems.add(item) ;
            	}
            }
        }
        return selectedItems;
    }

    /**
     * 移除列表中所有的title
     */
    public void removeTitles() {
        if (items == null) return;
        // The index moves forward only when nothing was removed, so runs of consecutive titles are
        // all removed.
        for (int i = 0; i < items.size(); ) {
            FileIndexItem item = items.get(i);
            if (item.isTitle()) {
                items.remove(i);
                continue;
            }
            i++;
        }
    }

    /**
     * 通知选择状态改变
     */
    private void notifySelectionChanged() {
        // Nothing is sent when no handler was given.
        if (handler == null) return;
        Message msg = new Message();
        msg.what = 8160;
        msg.arg1 = selectedCount;
        msg.arg2 = messageArg;
        handler.sendMessage(msg);
    }

    /**
     * 排序
     *
     * @param type 排序类型
     */
    public void sortBy(final int type) {
        // Codes 1, 2 and 3 sort by date added, by pinyin and by file size. If the presenter's
        // stored sort type already equals the requested code, the method returns before anything
        // changes. Only the date and pinyin sorts put headers back; the size sort leaves the list
        // without headers.
        switch (type) {
            case 1:
                if (presenter.getSortType(1)==1) return;
                removeTitles();
                final ArrayList<FileIndexItem> dates = getItems();
                Comparator timeComparator = FileSortComparators.getComparator(FileSortComparators.BY_DATE_ADD, true);
                // The headers are removed even when this sort is skipped, so an empty list or a
                // null comparator leaves the list without headers.
                if (dates != null && !dates.isEmpty() && timeComparator != null) {
                    Collections.sort(dates, timeComparator);
                    FileIndexManager.getInstance().insertTimeHeaders(dates);
                }
                notifyDataSetChanged();
                break;
            case 2:
                if (presenter.getSortType(1)==2) return;
                removeTitles();
                final ArrayList<FileIndexItem> lists = getItems();
                Comparator titleComparator = FileSortComparators.getComparator(FileSortComparators.BY_PINYIN, true);
                if (lists != null && !lists.isEmpty() && titleComparator != null) {
                    Collections.sort(lists, titleComparator);
                    FileIndexManager.getInstance().insertLetterHeaders(lists);
                }
                notifyDataSetChanged();
                break;
            case 3:
                if (presenter.getSortType(1)==3) return;
                removeTitles();
                final ArrayList<FileIndexItem> size = getItems();
                Comparator sizeComparator = FileSortComparators.getComparator(FileSortComparators.BY_FILE_SIZE, true);
                if (size != null) {
                    Collections.sort(size, sizeComparator);
                }
                notifyDataSetChanged();
                break;
            default:
                break;
        }
        // Any other code changes no rows but is still recorded as the sort type.
        presenter.setSortType(type);
    }

    private boolean isVideoType(String suffix) {
        // Looks the suffix up in the audio type table and treats any positive value as a match.
        Integer type = ExtensionFilter.getAudioTypes().get(suffix);
        return type != null && type > 0;
    }

    private boolean isTtfType(String suffix) {
        Integer type = ExtensionFilter.getFontTypes().get(suffix);
        return type != null && type > 0;
    }
}
