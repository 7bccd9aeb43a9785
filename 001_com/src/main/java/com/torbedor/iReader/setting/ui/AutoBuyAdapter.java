/*
 * Lists books from a JSON array, one row per book, each showing the book name and a switch for
 * automatic purchase. Rows are recycled through a ViewHolder kept in the view tag, and each
 * switch's state is read from FeeManager by book id. One shared listener writes each toggle back
 * to FeeManager and ReadUiManager, using the book id stored in the switch's tag.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.ui.ReadUiManager;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBuyAdapter extends BaseAdapter
{
    private JSONArray                     items;
    private Context                       context;
    /**
     * One listener serves every row and learns which book changed only from the switch tag, so
     * getView must set the tag before attaching it.
     */
    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Integer integer = (Integer) buttonView.getTag();
            FeeManager.updateAutoOrder(integer, isChecked);
            ReadUiManager.getInstance().setAutoOrder(integer, isChecked);
            // Runs FeeManager's two chained resets after every toggle, once both the fee setting
            // and the reader UI have been updated.
            FeeManager.resetFileId().resetAutoOrderBookId();
        }
    };

    public AutoBuyAdapter(Context pContext, JSONArray pItems)
    {
        context = pContext;
        items = pItems;
    }

    @Override
    public int getCount()
    {
        return items.length();
    }

    @Override
    public Object getItem(int i)
    {
        return null;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        if (view == null)
        {
            holder = new ViewHolder();
            // A row is inflated only when no recycled view is passed; its child views are looked
            // up once and kept in the holder.
            view = View.inflate(context, R.layout.auto_buy_item, null);
            holder.switchButton = (SwitchCompat) view.findViewById(R.id.switch_button);
            holder.textView = (TextView) view.findViewById(R.id.text_id);
            view.setTag(holder);
        } else
        {
            holder = (ViewHolder) view.getTag();
        }

        try
        {
            JSONObject jsonObject = items.getJSONObject(i);
            String bookName = jsonObject.optString("BookName");
            holder.textView.setText(bookName);

            // optInt gives 0 when BookId is absent, so such a row reads and writes the setting for
            // id 0.
            Integer bookid = jsonObject.optInt("BookId");
            boolean isChecked = FeeManager.isAutoOrderBook(bookid);
            // The listener is removed before setChecked so that restoring a recycled row's state
            // does not fire a toggle for the book it showed before.
            holder.switchButton.setOnCheckedChangeListener(null);
            holder.switchButton.setChecked(isChecked);
            holder.switchButton.setTag(bookid);
            holder.switchButton.setOnCheckedChangeListener(switchListener);
        }
        catch (JSONException e)
        {
            // When the entry is not a JSON object, the error is logged and the view is returned
            // with whatever text and switch state the recycled view still held.
            LOG.e(e);
        }
        return view;
    }

    static class ViewHolder
    {
        SwitchCompat switchButton;
        TextView     textView;
    }

}
