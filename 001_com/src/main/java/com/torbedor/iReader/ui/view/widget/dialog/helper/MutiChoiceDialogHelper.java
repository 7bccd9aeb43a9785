/*
 * Shows labels with checkboxes through the ActivityBase's AlertDialogController and reports which
 * entries the user changed. The constructor keeps the caller's initial states and copies them into
 * a working array, and each row's checkbox writes into that array by position. When the controller
 * sends event 11, the working array is turned into per-item change flags and handed to
 * IMutiChangeListener.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * 多选的工具类
 */
public class MutiChoiceDialogHelper
{

    private ListView listView;

    private String[] items;

    /**
     * Caller's array, kept unchanged as the baseline for detecting changes; items and checked are
     * matched by position.
     */
    private boolean[] initialChecked;

    private boolean[] checked;

    /**
     * 多项选择
     */
    public MutiChoiceDialogHelper(String[] items, boolean[] checked)
    {
        this.items = items;
        this.initialChecked = checked;
        // The checked argument must not be null, since its length sizes the copy; rows then edit
        // the copy while initialChecked stays as given.
        this.checked = new boolean[initialChecked.length];
        System.arraycopy(initialChecked, 0, this.checked, 0, initialChecked.length);
        init();
    }

    public void init()
    {
        listView = new ListView(APP.getAppContext());
        listView.setAdapter(new MutiChoiceAdapter());

        listView.setDividerHeight(0);
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
    }

    /**
     * 显示多选对话框，确认时回调各项是否有变化
     */
    public void buildDialog(final Context context, String title,
            final IMutiChangeListener listener)
    {

        // Only an ActivityBase supplies the dialog controller; any other context shows nothing and
        // gets no callback.
        if (!(context instanceof ActivityBase))
            return;

        ActivityBase base = (ActivityBase) context;

        final AlertDialogController controller = base.getAlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener()
        {

            @Override
            public void onEvent(int whichEvent, Object obj)
            {
                switch (whichEvent)
                {
                    // Only event 11 reports results; other events, or a null listener, leave the
                    // working array untouched.
                    case 11:
                        if (listener != null)
                        {
                            for (int i = 0; i < initialChecked.length; i++)
                            {
                                // Each slot becomes "differs from initial". For example, initial
                                // {true,false,false} and row states {false,false,true} give
                                // {true,false,true}. The listener receives the helper's own array,
                                // so afterwards it no longer holds the on-screen check states.
                                checked[i] = checked[i] != initialChecked[i];
                            }
                            listener.mutiChangeData(checked);
                        }
                        break;

                    default:
                        break;
                }

            }

        });
        controller.showDialog(context, listView, title);
    };

    public interface IMutiChangeListener
    {
        public void mutiChangeData(boolean[] variable);
    }

    private class MutiChoiceAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return (items == null) ? 0 : items.length;
        }

        @Override
        public Object getItem(int position)
        {
            if (items != null)
            {
                return items[position];
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A fresh row per call; its box is filled from checked, so rows redrawn while
            // scrolling show the user's current choices.
            View view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.dialog_muti_list_item, parent, false);

            RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            TextView textView = (TextView) view.findViewById(R.id.tv_content);

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.sc_check);

            relativeLayout.setTag(position);
            checkBox.setTag(position);

            // Tapping anywhere on the row toggles the box, which updates checked through the
            // listener below.
            relativeLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    checkBox.toggle();
                }
            });

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Reads back the position stored in the tag above, so the write goes to this
                    // row's slot.
                    int pos = (Integer) buttonView.getTag();
                    checked[pos] = isChecked;
                }
            });

            Drawable drawable = null;

            // Same shape rule as the single-choice list: one row is fully rounded; with more rows
            // the first and last get top and bottom shapes and the middle rows a plain background.
            if (getCount() == 1)
            {
                drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle);
            }
            else if (getCount() > 1)
            {
                if (position == 0)
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_top_rectangle);
                }
                else if (position == getCount() - 1)
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bottom_rectangle);
                }
                else
                {
                    drawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bg);
                }
            }

            relativeLayout.setBackgroundDrawable(drawable);

            textView.setText(items[position]);

            // Runs after the listener is attached; if this changes the box's state, the listener
            // fires and writes the same value back into checked.
            checkBox.setChecked(checked[position]);
            return view;
        }
    }
}
