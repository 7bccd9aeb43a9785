/*
 * Checks the new-list name dialog's counter, prompt and submit rules, using only the dialog's own
 * views. The counter shows 12 for the 4-character initial name and 9 for the 7-character "  科幻精选
 * ". Both fit a 16-character allowance that counts spaces. Typing hides a prompt shown earlier,
 * the submitted name is trimmed, and a name that is only blanks is never handed to the listener.
 */
package com.torbedor.iReader.online.ui.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Naming a new book list counts the characters left and submits the trimmed name only. */
@RunWith(RobolectricTestRunner.class)
public class CreateBooklistDialogTest {

    @Test
    public void nameIsCheckedBeforeSubmit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CreateBooklistDialog dialog = new CreateBooklistDialog(activity, null, null, "我的书单");
        // Collects each name given to onSubmit, so the count at the end shows how many submissions
        // got through.
        final List<String> submitted = new ArrayList<>();
        dialog.setSubmitListener(new CreateBooklistDialog.SubmitListener() {
            @Override
            public void onSubmit(String text) {
                submitted.add(text);
            }
        });
        TextView count = (TextView) dialog.getRootLayout().findViewById(R.id.booklist_overplus_description_number);
        assertTrue(count.getText().toString(), count.getText().toString().contains("12"));

        dialog.showPrompt("名称已存在");
        dialog.getNameInput().setText("  科幻精选 ");
        // Typing into the name input hides the prompt shown just before.
        assertEquals(View.GONE, dialog.getPromptView().getVisibility());
        assertTrue(count.getText().toString().contains("9"));
        dialog.getSubmitButton().performClick();
        dialog.getNameInput().setText("   ");
        // This second click, on a name of three spaces, must not reach the listener; only the
        // first, trimmed name is recorded.
        dialog.getSubmitButton().performClick();
        assertEquals(1, submitted.size());
        assertEquals("科幻精选", submitted.get(0));
    }
}
