/*
 * Shows a dialog styled with R.style.Dialog and laid out from R.layout.dialog. Its title, message
 * and confirm text are passed to the constructor and applied in onCreate. An empty title or button
 * text keeps the text the layout already has, while an empty message hides its view with GONE.
 * Without a listener the confirm button gets no click handler here.
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    private String title;
    private String content;
    private String buttonConfirm;
    private View.OnClickListener confirmClickListener;

    public CustomDialog(Context context, String title, String content, String buttonConfirm, View.OnClickListener confirmClickListener) {
        super(context, R.style.Dialog);
        this.title = title;
        this.content = content;
        this.buttonConfirm = buttonConfirm;
        this.confirmClickListener = confirmClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        TextView dialogTitle = findViewById(R.id.dialog_title);
        TextView dialogContent = findViewById(R.id.dialog_content);
        TextView dialogConfirm = findViewById(R.id.dialog_confirm);
        if (!TextUtils.isEmpty(title)) {
            dialogTitle.setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            dialogContent.setText(content);
        } else {
            dialogContent.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(buttonConfirm)) {
            dialogConfirm.setText(buttonConfirm);
        }
        if (confirmClickListener != null) {
            // The dialog is dismissed before the listener runs, so the listener sees it already
            // closing.
            dialogConfirm.setOnClickListener(v -> {
                dismiss();
                confirmClickListener.onClick(v);
            });
        }
    }
}
