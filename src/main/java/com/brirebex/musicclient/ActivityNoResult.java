/*
 * Shows a title and message explaining a missing result, chosen from an integer status passed
 * under "noresult". Both the first intent and onNewIntent go through bindData, so a new intent
 * delivered to this activity replaces the text in place. Tapping the panel closes the screen.
 */
package com.brirebex.musicclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

public class ActivityNoResult extends ActivityBase implements View.OnClickListener {

    private TextView text_title, text_msg;
    private String msg, title;
    private int status;

    /**
     * The status selects one of the string pairs in bindData: 0 to 3 are handled there.
     */
    public static void toNoResult(Context c, int status) {
        Intent intent = new Intent(c, ActivityNoResult.class);
        intent.putExtra("noresult", status);
        c.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noresult);
        initView();
    }

    private void initView() {
        text_title = (TextView) findViewById(R.id.text_title);
        text_msg = (TextView) findViewById(R.id.text_message);
        findViewById(R.id.linear_noresult).setOnClickListener(this);
        bindData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        bindData(intent);
    }

    private void bindData(Intent intent) {
        // A missing extra gives 0. Any other value matches no case and leaves title and msg as
        // before, which on the first bind are null and show as empty text.
        status = intent.getIntExtra("noresult", 0);
        switch (status) {
        case 0:
        	// Math.random() is in [0,1), so r ranges from 0 to 9; the five even values pick the
        	// first wording and the odd ones the second, for example r = 4 gives pair 1 and r = 7
        	// gives pair 2. The log line records the draw.
        	int r = (int)(Math.random () * 10);
        	Logger.e("r", "r:" + r);
        	if (r%2 == 0) {
        		title = MRadarUtil.getString(getApplicationContext(), R.string.noresult_title_nosong1);
        		msg = MRadarUtil.getString(getApplicationContext(), R.string.noresult_msg_nosong1);
        	} else {
        		title = MRadarUtil.getString(getApplicationContext(), R.string.noresult_title_nosong2);
        		msg = MRadarUtil.getString(getApplicationContext(), R.string.noresult_msg_nosong2);
        	}
            
            break;
        case 1:
            title = MRadarUtil.getString(getApplicationContext(), R.string.noresult_title_nonet);
            msg = MRadarUtil.getString(getApplicationContext(), R.string.noresult_msg_nonet);
            break;
        case 2:
            title = MRadarUtil.getString(getApplicationContext(), R.string.noresult_title_noserver);
            msg = MRadarUtil.getString(getApplicationContext(), R.string.noresult_msg_noserver);
            break;
       case 3:
            title = MRadarUtil.getString(getApplicationContext(), R.string.noresult_title_initfail);
            msg = MRadarUtil.getString(getApplicationContext(), R.string.noresult_msg_initfail);
            break;
        }
        text_msg.setText(msg);
        text_title.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.linear_noresult:
            // The panel is the only view wired to this listener, so tapping anywhere on it closes
            // the screen.
            finish();
            break;
        default:
            break;
        }
    }
}
