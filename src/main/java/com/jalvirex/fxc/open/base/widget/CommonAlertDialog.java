package com.jalvirex.fxc.open.base.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 两个按钮的提示框；按钮点击交给 OnUserClickListener，返回 true 时关闭。
 */
public class CommonAlertDialog {

    /** 第一个按钮 */
    public static final int FIRST_BUTTON = 24;
    /** 第二个按钮 */
    public static final int SECOND_BUTTON = 19;

    private static OnUserClickListener sListener;

    public interface OnUserClickListener {
        /** @return true: the click was handled and the dialog closes */
        boolean onClick(DialogInterface dialogInterface, int which);
    }

    public static void setOnClickListener(OnUserClickListener listener) {
        sListener = listener;
    }

    /**
     * The listener set before this call serves this dialog only.
     */
    public static void showDialog(Context context, String title, String message, String firstButton,
                                  String secondButton, boolean cancelable) {
        final OnUserClickListener listener = sListener;
        sListener = null;
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(firstButton, null)
                .setPositiveButton(secondButton, null)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        // Set after show() so that a click only closes the dialog when the listener says so.
        bind(dialog, AlertDialog.BUTTON_NEGATIVE, FIRST_BUTTON, listener);
        bind(dialog, AlertDialog.BUTTON_POSITIVE, SECOND_BUTTON, listener);
    }

    private static void bind(final AlertDialog dialog, int button, final int which,
                             final OnUserClickListener listener) {
        dialog.getButton(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null || listener.onClick(dialog, which)) {
                    dialog.dismiss();
                }
            }
        });
    }
}
