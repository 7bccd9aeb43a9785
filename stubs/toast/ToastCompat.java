/*
 * Stand-in for ToastCompat, an outside toast library that no registry serves: a plain Toast whose show()
 * drops the toast where Toast.show() itself throws (a lost window token, which fails later, is not caught).
 * Only the members the app calls.
 */
package toast;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ToastCompat {

    private final Toast toast;

    private ToastCompat(Toast toast) {
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public View getView() {
        return toast.getView();
    }

    public void setView(View view) {
        toast.setView(view);
    }

    public void show() {
        try {
            toast.show();
        } catch (RuntimeException e) {
            // Toast.show() threw (e.g. a toast with no view): the toast is dropped.
        }
    }
}
