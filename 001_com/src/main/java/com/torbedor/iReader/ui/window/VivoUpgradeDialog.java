/*
 * Shows an upgrade prompt that switches among three layouts: the offer, the download progress and
 * the install prompt. Construction inflates the layout, caches the views and applies the offer
 * state. Callers then fill in the version name, description and size, attach click handlers to the
 * two buttons, and move the dialog through its states with updateState while feeding it progress
 * values. The same two buttons serve every state; only their labels, colours and visibility
 * change.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

public class VivoUpgradeDialog extends BaseDialog {
    public enum DialogState {
        NORMAL, // 升级对话框
        DOWNLOADING, // 下载进度框
        DOWNLOADED // 下载完毕
    }

    private static final int BYTES_PER_MB = 1024 * 1024;
    private static final int BYTES_PER_KB = 1024;
    private static final int BYTES_PER_GB = 1024 * 1024 * 1024;

    private TextView newestVersionText;
    private TextView upgradeDescText;
    private TextView newestVersionSizeText;
    /**
     * Starts as NORMAL, so a new dialog shows the offer layout.
     */
    private DialogState state = DialogState.NORMAL;
    private TextView downloadConditionTips;
    private TextView alreadyDownloadedText;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView okButton;
    private TextView cancelButton;
    private Context context;

    public VivoUpgradeDialog(Context context) {
        super(context,R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert);
        this.context = context;
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.layout_upgrade_dialog);
        this.progressLayout = findViewById(R.id.rl_progress);
        this.progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        this.progressText = (TextView) findViewById(R.id.tv_progress);
        // Must come after the progress bar and progress text are looked up, since it writes to
        // both; the dialog shows 0.00% until real progress arrives.
        updateDownloadProgress(0.0f);
        this.newestVersionText = (TextView) findViewById(R.id.tv_newest_version);
        this.upgradeDescText = (TextView) findViewById(R.id.tv_upgrade_desc);
        this.newestVersionSizeText = (TextView) findViewById(R.id.tv_newest_version_size);
        this.downloadConditionTips = (TextView) findViewById(R.id.tv_download_condition_tips);
        this.alreadyDownloadedText = (TextView) findViewById(R.id.tv_already_downloaded);
        this.okButton = (TextView) findViewById(R.id.tv_ok);
        this.cancelButton = (TextView) findViewById(R.id.tv_cancel);
        // Needs every view found above, which is why the state is applied last.
        updateState(this.state);
    }

    public DialogState getCurrentState() {
        return this.state;
    }

    /**
     * Only visibility, text and colour change here; listeners stay as set. A single ok listener
     * therefore serves both upgrade and install, and getCurrentState tells them apart. In
     * DOWNLOADING the ok button is hidden and the cancel button becomes a download cancel.
     */
    public void updateState(DialogState state) {
        this.state = state;
        switch (this.state) {
            case NORMAL:
                progressLayout.setVisibility(View.GONE);
                this.downloadConditionTips.setVisibility(View.VISIBLE);
                this.alreadyDownloadedText.setVisibility(View.GONE);
                this.okButton.setVisibility(View.VISIBLE);
                okButton.setText(R.string.upgrade_now);
                cancelButton.setText(R.string.ignore);
                cancelButton.setTextColor(context.getResources().getColor(R.color.color_book_name_color));
                break;
            case DOWNLOADING:
                progressLayout.setVisibility(View.VISIBLE);
                this.downloadConditionTips.setVisibility(View.VISIBLE);
                this.alreadyDownloadedText.setVisibility(View.GONE);
                this.okButton.setVisibility(View.GONE);
                cancelButton.setText(R.string.download_cancel);
                cancelButton.setTextColor(context.getResources().getColor(R.color.barcode_corner_color));
                break;
            case DOWNLOADED:
                progressLayout.setVisibility(View.GONE);
                this.downloadConditionTips.setVisibility(View.GONE);
                this.alreadyDownloadedText.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
                okButton.setText(R.string.install);
                cancelButton.setText(R.string.next_time);
                cancelButton.setTextColor(context.getResources().getColor(R.color.color_book_name_color));
                break;
        }
    }

    /**
     * Any parse failure is swallowed and yields an empty string, so bad markup leaves the
     * description blank instead of throwing.
     */
    private CharSequence toHtml(String resourceId) {
        try {
            return Html.fromHtml(resourceId);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Can be called right after construction, because initViews has already found the buttons.
     */
    public void setOnOkListener(View.OnClickListener listener) {
        this.okButton.setOnClickListener(listener);
    }

    public void setOnCancelListener(View.OnClickListener listener) {
        this.cancelButton.setOnClickListener(listener);
    }

    public void setNewestVersion(String name) {
        newestVersionText.setText(getContext().getString(R.string.newest_version, name));
    }

    public void setUpgradeDesc(String html) {
        String featureItem = html;
        upgradeDescText.setText(toHtml(featureItem));
    }

    /**
     * The size is in bytes and is shown through formatSize; for example, 1536 becomes 1.5K.
     */
    public void setNewVersionSize(int newVersionSize) {
        newestVersionSizeText.setText(getContext().getString(R.string.new_version_size, formatSize(newVersionSize)));
    }

    /**
     * Progress is a fraction, with 1 meaning done. For 0.25 the bar gets 25, the whole part is 25
     * and the hundredths are 2500 % 100 = 0, giving 25.00%. Because %2d pads single digits, 0.05
     * shows as " 5.00%".
     */
    public void updateDownloadProgress(float progress) {
        progressBar.setProgress((int) (progress * 100));
        final int percentsInteger = (int) (progress * 100);
        final int percentsFragment = (int) (progress * 10000) % 100;
        progressText.setText(String.format("%2d.%02d%%", percentsInteger, percentsFragment));
    }

    /**
     * Picks the largest unit that does not exceed the size: 512 gives 512B, 1536 gives 1.5K and
     * 3145728 gives 3.0M. Zero or negative sizes give a bare 0 with no unit. Formatting follows
     * the default locale, so the decimal separator may vary.
     */
    private String formatSize(int size) {
        if (size <= 0) {
            return String.valueOf(0);
        } else if (size < BYTES_PER_KB) {
            return String.format("%dB", size);
        } else if (size < BYTES_PER_MB) {
            return String.format("%.1fK", size * 1.0f / BYTES_PER_KB);
        } else if (size < BYTES_PER_GB) {
            return String.format("%.1fM", size * 1.0f / BYTES_PER_MB);
        } else {
            return String.format("%.2fG", size * 1.0f / BYTES_PER_GB);
        }
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.CENTER;
    }
}
