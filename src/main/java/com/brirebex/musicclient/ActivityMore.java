/*
 * Presents a panel of share, MV and download actions for a track received under "toactivitymore",
 * with a layout chosen by locale. On open the panel slides up and the background fades in. Tapping
 * the background or pressing Back slides the panel down, and the activity finishes only when that
 * animation ends. Each action starts its target with the same track, logs an analytics event where
 * shown, and finishes at once without the slide.
 */
package com.brirebex.musicclient;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;

/**
 * 显示分享、MV、下载3个按钮
 */
public class ActivityMore extends ActivityBase implements View.OnClickListener {

    private LinearLayout linear, linear_share, linear_mv, linear_view, linear_download;
    private Animation anim_fade_in, anim_in, anim_out;
    private DoresoMusicTrack track;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Chinese and other layouts are swapped whole, so both must contain every id that
        // initView looks up.
        if (MRadarUtil.isCH(getApplicationContext())) {
            setContentView(R.layout.activity_more_ch);
        } else {
            setContentView(R.layout.activity_more_en);
        }
        initView();
    }

    private void initView() {
        // The same track object is handed unchanged to the share, MV, download or search action.
        track = getIntent().getParcelableExtra("toactivitymore");
        linear_share = (LinearLayout) findViewById(R.id.linear_share);
        linear_share.setOnClickListener(this);
        linear_mv = (LinearLayout) findViewById(R.id.linear_mv);
        linear_mv.setOnClickListener(this);
        linear_view = (LinearLayout) findViewById(R.id.linear_view);
        linear_download = (LinearLayout) findViewById(R.id.linear_download);
        linear_download.setOnClickListener(this);

        linear = (LinearLayout) findViewById(R.id.linear);
        linear.setOnClickListener(this);
        linear.setFocusable(true);
        linear.setFocusableInTouchMode(true);

        anim_fade_in = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
        anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
        // Finishing from onAnimationEnd lets the slide-down play out before the activity closes.
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }
        });
        linear_view.startAnimation(anim_in);
        linear.startAnimation(anim_fade_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for Back, so the default handling does not close the activity; the
        // anim_out listener finishes it after the slide.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            linear_view.startAnimation(anim_out);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.linear:
            linear_view.startAnimation(anim_out);
            break;
        case R.id.linear_share:
            ActivityFoward.toActivity(ActivityMore.this, track, "", "");
            // Each action records its own analytics event name before finishing.
            MobclickAgent.onEvent(this, "more_share");
            finish();
            break;
        case R.id.linear_mv:
            ActivityMV.toActivity(ActivityMore.this, track);
            MobclickAgent.onEvent(this, "more_mv");
            finish();
            break;
        case R.id.linear_download:
            if (MRadarUtil.isCH(getApplicationContext())) {
                DownloadManager.getInstance(getApplicationContext()).download(
                        getApplicationContext(), track);
                MobclickAgent.onEvent(this, "more_download");
            } else {
                MRadarUtil.openSearchPageRequest(this, track); // 当前为国际版，则打开搜索页面
            }
            // Both download branches finish this panel immediately after starting their action.
            finish();
            break;
        default:
            break;
        }
    }

}
