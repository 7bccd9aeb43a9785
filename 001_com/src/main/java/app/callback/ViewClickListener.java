/*
 * Notified with the clicked View; one method with no return value.
 */
package app.callback;

import android.view.View;

public interface ViewClickListener {

    void onViewClick(View view);
}
