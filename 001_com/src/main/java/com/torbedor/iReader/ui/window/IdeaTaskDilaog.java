/*
 * Shows a centred dialog with a message, an obtain button, a close button and a "never tip"
 * checkbox. A tap on either button dismisses the dialog; obtain first calls the listener and logs
 * a click event. The checkbox saves its state to preferences on every change. On any dismiss, a
 * checked box also logs a "close" click event.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

public class IdeaTaskDilaog extends BaseDialog implements View.OnClickListener {

    private String message;
    private IObtainListener obtainListener;

    private TextView messageView;
    private TextView obtainView;
    private ImageView closeView;
    private CheckBox deleteSourceCheckBox;

    public IdeaTaskDilaog(Context context, String message, IObtainListener iObtainListener) {
        super(context, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        // Tapping outside does not close the dialog; it closes through its buttons or dismiss.
        setCanceledOnTouchOutside(false);
        this.message = message;
        this.obtainListener = iObtainListener;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_idea_task);
        deleteSourceCheckBox = (CheckBox) findViewById(R.id.delete_source_checkbox);
        messageView = (TextView) findViewById(R.id.idea_task_msg);
        obtainView = (TextView) findViewById(R.id.idea_task_obtain);
        closeView = (ImageView) findViewById(R.id.idea_task_close);
        // The checkbox starts from the layout's state, not from the saved preference, so only
        // changes made here are written.
        deleteSourceCheckBox.setOnCheckedChangeListener(checkedListener);
        messageView.setText(message);
        obtainView.setOnClickListener(this);
        closeView.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // On obtain, the listener runs before the event is logged; both buttons then reach
        // dismiss() below.
        if (v == obtainView) {
            if (obtainListener != null) {
                obtainListener.onObtain();
            }

            // Event fields for the obtain tap; block_id and block_pos are sent as empty strings.
            ArrayMap<String,String> arrayMap=new ArrayMap<>();
            arrayMap.put("page_type","reading");
            arrayMap.put("page_name","\u4e66\u7c4d\u9605\u8bfb\u9875");
            arrayMap.put("cli_res_type","draw");
            arrayMap.put("block_type","window");
            arrayMap.put("block_name","\u60f3\u6cd5\u4efb\u52a1\u5f39\u7a97");
            arrayMap.put("block_id","");
            arrayMap.put("block_pos","");
            BEvent.clickEvent(arrayMap,true,null);
        }
        // Runs for both the obtain and the close button.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();

      // This check runs on every dismiss path, including after obtain, so an obtain tap with the
      // box checked logs a "draw" event and then a "close" event.
      if(deleteSourceCheckBox.isChecked()){
          ArrayMap<String,String> arrayMap=new ArrayMap<>();
          arrayMap.put("page_type","reading");
          arrayMap.put("page_name","\u4e66\u7c4d\u9605\u8bfb\u9875");
          arrayMap.put("cli_res_type","close");
          arrayMap.put("block_type","window");
          arrayMap.put("block_name","\u60f3\u6cd5\u4efb\u52a1\u5f39\u7a97");
          arrayMap.put("block_id","");
          arrayMap.put("block_pos","");
          BEvent.clickEvent(arrayMap,true,null);
      }

    }

    @Override
    protected int getDialogGravity() {
        // The dialog is placed in the centre of the screen.
        return Gravity.CENTER;
    }

    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Written on each toggle, so unchecking the box sets the stored value back to false.
            SPHelperTemp.getInstance().setBoolean("key_idea_task_never_tip", isChecked);
        }
    };

    /**
     * Callback run when the obtain button is tapped, before the dialog logs the event and
     * dismisses.
     */
    public interface IObtainListener {
        void onObtain();
    }

}
