/*
 * A dialog in its own style whose title, message and two buttons are filled in one at a time,
 * usually by the builder. A button click only calls the given listener, so the dialog stays open
 * unless that listener dismisses it.
 */
package net.dx.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.dx.groupshare.R;

/**
 * 自定义样式的提示对话框（布局dialog_custom），由AlertDialogBuilder生成。
 * 按钮点击后不自动关闭，由监听器自行dismiss()。
 */
public class CustomAlertDialog extends Dialog {

    public CustomAlertDialog(Context context) {
        super(context, R.style.comm_dialog_style);
        setContentView(R.layout.dialog_custom);
    }

    public void setTitleText(String title) {
        TextView titleView = (TextView) findViewById(R.id.dlg_custom_tv_title);
        titleView.setText(title);
    }

    public void setMessageText(CharSequence message) {
        TextView messageView = (TextView) findViewById(R.id.dlg_custom_tv_message);
        messageView.setText(message);
    }

    /**
     * 设置按钮文字和监听器，没有设置的按钮不显示
     */
    public void setButton(int buttonId, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        // A null text hides the button and returns early, leaving any earlier click listener on it
        // in place.
        Button button = (Button) findViewById(buttonId);
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener receives this dialog and the which value given to setButton,
                    // such as BUTTON_POSITIVE from the builder.
                    listener.onClick(CustomAlertDialog.this, which);
                }
            }
        });
    }

    /**
     * 与net.dx.views.dialog.AlertDialogBuilder相同
     */
    public static class AlertDialogBuilder extends net.dx.views.dialog.AlertDialogBuilder {
        /**
         * Only passes the context on; the nested name lets callers write
         * CustomAlertDialog.AlertDialogBuilder.
         */
        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
