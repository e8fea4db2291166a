/*
 * Dialog that shows a notice image fetched from a URL, with a close button and a confirm button.
 * Each button first dismisses the dialog, then calls onNo or onYes. The image loads on a
 * background thread started in the constructor and is handed to the ImageView through
 * runOnUiThread, so the dialog can appear before the image arrives. If loading fails, the error is
 * only logged and the dialog stays without an image.
 */
package com.elvilia.apkupdate;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.net.URL;

/**
 * 公告图片
 */
public class UpdateDialog extends Dialog {

    public interface ClickCallback {
        void onYes();

        void onNo();
    }

    ImageView imageView;

    public UpdateDialog(final Activity activity, final ClickCallback clickCallback, final String imageUrl) {
        super(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        imageView = new ImageView(activity);
        // Lets the view resize to keep the bitmap's aspect ratio instead of filling a fixed box.
        imageView.setAdjustViewBounds(true);
        layout.addView(imageView);

        LinearLayout buttons = new LinearLayout(activity);
        Button btnNo = new Button(activity);
        btnNo.setText("关闭");
        buttons.addView(btnNo);
        Button btnYes = new Button(activity);
        btnYes.setText("确定");
        buttons.addView(btnYes);
        layout.addView(buttons);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                clickCallback.onYes();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                clickCallback.onNo();
            }
        });
        setContentView(layout);

        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = new URL(imageUrl).openStream();
                    // decodeStream returns null for bytes it cannot decode, and that null is what
                    // reaches setImageBitmap.
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    Log.e(ApkUpdateManager.TAG, "公告图片加载失败：" + e.getLocalizedMessage());
                }
            }
        }.start();
    }
}
