package app.browser;

/**
 * A tap on the path label of a local file list (it offers the quick paths).
 */
public interface LabelClickListener {
    void onLabelClick();
}
