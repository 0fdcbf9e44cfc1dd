/*
 * Confirm dialog with a message, a cancel button and a confirm button, inflated from a layout when
 * it is built. Clicks on the two buttons go to an optional listener, and the dialog does not
 * dismiss itself. setMsg writes to one of two text views depending on a mode field, so
 * setMsgLocation must be called before setMsg to take effect.
 */
package com.brirebex.musicclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirebex.musicclient.R;

public class MyDialog extends Dialog implements View.OnClickListener {
    /**
     * 8 sends messages to tv_msg; any other value, such as the 0 set by setMsgLocation, sends them
     * to tv_main_msg.
     */
    private int type = 8;
    private View view;
    private TextView tv_msg, tv_main_msg;
    private TextView tv_cancel, tv_sure;
    private TVOnClickListener listener;

    public MyDialog(Context context, int theme) {
        super(context, theme);
        view = LayoutInflater.from(context).inflate(R.layout.mydialog, null);
        setContentView(view);
        tv_msg = (TextView) view.findViewById(R.id.tv_msg);
        tv_main_msg = (TextView) view.findViewById(R.id.tv_main_msg);

        tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        tv_sure = (TextView) view.findViewById(R.id.tv_sure);
        tv_sure.setOnClickListener(this);

    }

    public void setListener(TVOnClickListener listener) {
        this.listener = listener;
    }

    public void setMsg(String msg) {
        if (type == 8) {
            // Only the chosen view is made visible; the other keeps whatever visibility the layout
            // gives it.
            tv_msg.setText(msg);
            tv_msg.setVisibility(View.VISIBLE);
        } else {
            tv_main_msg.setText(msg);
            tv_main_msg.setVisibility(View.VISIBLE);
        }
    }

    public void setMsgLocation() {
        this.type = 0;
    }

    public void setCancelText(String text) {
        tv_cancel.setText(text);
    }

    public void setSureText(String text) {
        tv_sure.setText(text);
    }

    @Override
    public void onClick(View v) {
        // Without a listener, clicks on either button do nothing.
        switch (v.getId()) {
        case R.id.tv_cancel:
            if (listener != null) {
                listener.onCancelListener();
            }
            break;
        case R.id.tv_sure:
            if (listener != null) {
                listener.onSureListener();
            }
            break;
        }
    }

    public interface TVOnClickListener {
        /** 点击确定 */
        public void onSureListener();

        /** 点击取消 */
        public void onCancelListener();
    }

}
