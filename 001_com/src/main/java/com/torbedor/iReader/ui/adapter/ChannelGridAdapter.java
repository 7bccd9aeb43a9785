/*
 * Backs a read-only grid of channel tiles. getView inflates a tile, sets the channel's name and
 * the manager grid background, and shows the tag icon only when showNewIcon is set. addChannel and
 * removeChannel change the held list directly, and create an empty list first if none was given.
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

public class ChannelGridAdapter extends BaseAdapter
{
    private List<Channel> channels;

    public ChannelGridAdapter(List<Channel> channels)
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
     * Returns null when there is no list or when the position is at or past its size.
     */
    public Channel getChannel(int position)
    {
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
        ImageView iv_new = (ImageView) ll.findViewById(R.id.iv_tag);

        Channel channel = getChannel(position);
        tv_channelName.setText(channel.name);
        // The background is set in code on each tile, so it replaces whatever background the
        // shared item layout gives tv_channel.
        tv_channelName.setBackgroundResource(R.drawable.booklibrary_channel_manager_grid_item_background);
        // INVISIBLE rather than GONE keeps the icon's space, so tiles with and without the icon
        // have the same layout.
        if (channel.showNewIcon)
        {
            iv_new.setVisibility(View.VISIBLE);
        }
        else
        {
            iv_new.setVisibility(View.INVISIBLE);
        }

        return ll;
    }

    public void addChannel(Channel channel)
    {
        if (channels == null)
        {
            channels = new ArrayList<Channel>();
        }
        channels.add(channel);
    }

    public void removeChannel(int index)
    {
        // A missing list is replaced by an empty one, so later adds go into that list.
        if (channels == null)
        {
            channels = new ArrayList<Channel>();
        }
        // An index outside 0..getCount()-1 is ignored without any error.
        if (index >= 0 && index < getCount())
        {
            channels.remove(index);
        }
    }
}
