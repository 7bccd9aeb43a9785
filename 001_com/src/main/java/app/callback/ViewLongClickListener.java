/*
 * Notified with the long-pressed View; one method with no return value.
 */
package app.callback;

import android.view.View;

public interface ViewLongClickListener {

    void onViewLongClick(View view);
}
