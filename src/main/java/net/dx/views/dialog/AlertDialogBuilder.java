/*
 * Collects a title, a message and two button labels with listeners through chained setters, then
 * create builds a new CustomAlertDialog and fills it in. Each setter replaces the earlier value,
 * and create can be called again to build another dialog from the same values.
 */
package net.dx.views.dialog;

import android.content.Context;
import android.content.DialogInterface;

import net.dx.groupshare.R;
import net.dx.views.CustomAlertDialog;

/**
 * 生成自定义样式的提示对话框
 */
public class AlertDialogBuilder {
    private Context context;
    private String title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public AlertDialogBuilder setMessage(int resId) {
        // getText keeps any styling in the string resource, which is why message is a
        // CharSequence.
        this.message = context.getText(resId);
        return this;
    }

    public AlertDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        // The resource id is resolved at once with the builder's context.
        return setPositiveButton(context.getString(resId), listener);
    }

    public AlertDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(resId), listener);
    }

    public CustomAlertDialog create() {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitleText(title);
        dialog.setMessageText(message);
        // The negative button goes on the left and the positive on the right; a button whose text
        // was never set stays hidden.
        dialog.setButton(R.id.dlg_custom_btn_left, negativeText, negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        dialog.setButton(R.id.dlg_custom_btn_right, positiveText, positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        // The dialog is returned without being shown; the caller shows it.
        return dialog;
    }
}
