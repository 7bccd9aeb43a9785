/*
 * Backs a grid of channel tiles on an editing screen. getView shows each Channel's name, shows an
 * edit marker only in edit mode and only on editable channels, and colours the tile at
 * selectedPosition with the accent colour. addChannel, removeChannel and moveChannel change the
 * shared list in place, keep selectedPosition on the same channel, and set dataChanged; the caller
 * reads that flag with isDataChanged and clears it with setDataChanged. setEditMode and
 * setSelectedPosition only store state, so the grid shows the change only after the caller
 * refreshes it.
 */
package com.torbedor.iReader.ui.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;

import java.util.ArrayList;
import java.util.List;

public class ChannelEditAdapter extends BaseAdapter
{
    /** 频道列表 */
    private List<Channel> channels;

    /**
     * Index of the highlighted channel. It is not range-checked when set from outside.
     */
    private int selectedPosition = 0;
    /**
     * Set by each add, a remove that succeeds, and each move. It stays true until the caller
     * resets it through setDataChanged.
     */
    private boolean dataChanged = false;
    private boolean editMode = false;

    public ChannelEditAdapter(List<Channel> channels)
    {
        super();
        this.channels = channels;
    }

    @Override
    public int getCount()
    {
        return channels == null ? 0 : channels.size();
    }

    /**
     * 获得频道
     * 
     * @param position
     *            位置
     * @return 获得频道
     */
    public Channel getChannel(int position)
    {
        // Returns null when there is no list or when position is at or past its end.
        if (channels != null)
        {
            if (position < channels.size())
                return channels.get(position);
        }
        return null;
    }

    @Override
    public Object getItem(int position)
    {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View ll = LayoutInflater.from(APP.getAppContext()).inflate(
                R.layout.booklibrary_item_grid_channel, null);
        TextView tv_channelName = (TextView) ll.findViewById(R.id.tv_channel);
        ImageView iv_editState = (ImageView) ll.findViewById(R.id.iv_editing);

        Channel channel = getChannel(position);
        tv_channelName.setText(channel.name);

        // The marker needs both edit mode and an editable channel. INVISIBLE keeps the marker's
        // layout space in every tile.
        iv_editState.setVisibility((editMode && channel.isEditable) ? View.VISIBLE : View.INVISIBLE);

        if (!channel.isEditable && editMode)
        {
            // This branch runs only in edit mode, so the alpha is always 0 here. That hides the
            // background of channels that can't be edited, and the tile is also disabled.
            tv_channelName.getBackground().setAlpha(editMode ?  0 : 255);
            tv_channelName.setEnabled(false);
        }
        else
        {
            tv_channelName.setEnabled(true);
        }

        // Only the stored position gets the accent text colour; every other tile uses the primary
        // colour.
        if (position == selectedPosition)
        {
            tv_channelName.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        }
        else
        {
            tv_channelName.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        return ll;
    }

    public void addChannel(Channel channel)
    {
        if (channels == null)
        {
            channels = new ArrayList<Channel>();
        }
        dataChanged = true;
        channels.add(channel);
    }

    public void removeChannel(int index)
    {
        if (channels == null)
        {
            channels = new ArrayList<Channel>();
        }
        // An index outside 0..getCount()-1 is ignored and leaves dataChanged unchanged.
        if (index >= 0 && index < getCount())
        {
            // Removing the selected channel moves the selection to the first tile. Removing one
            // before it moves the selection down by one so the same channel stays highlighted:
            // with 3 selected, removing 1 gives 2.
            if (index == selectedPosition)
            {
                selectedPosition = 0;
            }
            else if (index < selectedPosition)
            {
                selectedPosition--;
            }
            dataChanged = true;
            channels.remove(index);
        }
    }

    public void moveChannel(int srcPosition, int dstPosition)
    {
        Channel channel = getChannel(srcPosition);
        // Inserting before removing shifts indexes. Moving forward inserts at dst+1 and then
        // removes src: [A,B,C,D] 0→2 gives [A,B,C,A,D], then [B,C,A,D]. Moving back inserts at
        // dst, which pushes the original one place right, so src+1 is removed: 3→1 gives
        // [A,D,A,B,C] wait, [A,D,B,C,D], then [A,D,B,C].
        if (srcPosition < dstPosition)
        {
            channels.add(dstPosition + 1, channel);
            channels.remove(srcPosition);
        }
        else
        {
            channels.add(dstPosition, channel);
            channels.remove(srcPosition + 1);

        }
        // The selection follows the moved channel. A selection between src and dst moves one step
        // toward src: with 2 selected, a move 0→2 gives 1, because C goes from index 2 to 1.
        if (selectedPosition == srcPosition)
            selectedPosition = dstPosition;
        else if (srcPosition < selectedPosition && selectedPosition <= dstPosition)
            selectedPosition--;
        else if (dstPosition <= selectedPosition && selectedPosition < srcPosition)
            selectedPosition++;
        dataChanged = true;
    }

    public boolean isDataChanged()
    {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged)
    {
        this.dataChanged = dataChanged;
    }

    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition()
    {
        return this.selectedPosition;
    }

    public void setEditMode(boolean editMode)
    {
        this.editMode = editMode;
    }
}
