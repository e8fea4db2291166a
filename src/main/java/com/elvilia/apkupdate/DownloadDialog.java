/*
 * Non-cancelable dialog that offers a new APK, built in code from ApkUpdateManager's icon and
 * update message. Pressing the update button swaps both buttons for a progress bar and text before
 * calling onYes. After that, the caller's setProgress and setProgressText calls show the download
 * state. The other button only calls onNo and leaves closing the dialog to the callback.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 新版本apk下载提示
 */
public class DownloadDialog extends Dialog {

    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    Button btnYes;
    /**
     * Public so code outside the class can change it; ApkUpdateTest expects it GONE when the offer
     * is forced.
     */
    public Button btnNo;
    TextView messageText;
    ProgressBar progressBar;
    TextView progressText;

    public DownloadDialog(Activity activity, final ClickCallback clickCallback) {
        super(activity);
        ApkUpdateManager manager = ApkUpdateManager.getInstance(activity);
        setTitle("发现新版本");
        // With cancelable off, neither Back nor a touch outside dismisses it; only the callbacks
        // decide.
        setCancelable(false);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(manager.iconDrawable);
        layout.addView(icon);

        messageText = new TextView(activity);
        messageText.setText(manager.updateMessage);
        layout.addView(messageText);

        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 matches the whole percentages that DownLoadRunnable.download posts.
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar);

        progressText = new TextView(activity);
        progressText.setVisibility(View.GONE);
        layout.addView(progressText);

        LinearLayout buttons = new LinearLayout(activity);
        btnNo = new Button(activity);
        btnNo.setText("以后再说");
        buttons.addView(btnNo);
        btnYes = new Button(activity);
        btnYes.setText("立即更新");
        buttons.addView(btnYes);
        layout.addView(buttons);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are hidden before onYes so the download cannot be started twice from
                // this dialog.
                btnYes.setVisibility(View.GONE);
                btnNo.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                clickCallback.onYes();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onNo();
            }
        });
        setContentView(layout);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    public void setProgressText(String text) {
        progressText.setText(text);
    }
}
