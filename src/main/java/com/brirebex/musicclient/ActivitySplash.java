/*
 * Shows the splash screen: the logo fades in, the child views of the circles frame are handed to
 * MainStartThread, and when that thread reports completion the logo fades out and the main
 * activity replaces this one.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.thread.MainStartThread;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivitySplash extends ActivityBase implements ThreadListener{
    private FrameLayout frame;
    private List<View>views;
    private MainStartThread mainstartthread;
    private Animation anim_in,anim_out;
    private ImageView iv_logo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        iv_logo.startAnimation(anim_in);
        // A new thread object is created on every resume; the earlier one no longer reports here.
        if (mainstartthread != null) {
            mainstartthread.setListener(null);
        }
        mainstartthread = new MainStartThread(getApplicationContext(),views);
        // The listener is attached after startAnim, so onComplete runs only if the thread reports
        // after setListener.
        mainstartthread.startAnim();
        mainstartthread.setListener(this);
        AppMRadar.getInstance().onSplash();
    }
    
    private void init(){
        views = new ArrayList<View>() ;
        frame = (FrameLayout)findViewById(R.id.frame);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        int screenwidth = MRadarUtil.getWidth(this);
        // The bottom margin is a sixth of the screen width less 6/45 of that, in integer math; a
        // 1080-pixel width gives 180, then 180 - 24 = 156.
        int gap = screenwidth/6;
        gap = gap - gap*6/45;
        lp.bottomMargin = gap;
        frame.setLayoutParams(lp);
        
        FrameLayout circle = (FrameLayout)findViewById(R.id.splash_circles);
        // Every child of the circles frame, in layout order, goes into the list passed to
        // MainStartThread.
        for(int i =0;i<circle.getChildCount();i++){
            views.add(circle.getChildAt(i));
        }
        iv_logo = (ImageView)findViewById(R.id.iv_splash_logo);
        anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_show);
        anim_in.setStartOffset(200);
        anim_in.setDuration(1000);
        anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_hide);
        anim_out.setDuration(1500);
        // fillAfter keeps the logo at the end state of the hide animation.
        anim_out.setFillAfter(true);
    }
    
    private void toMain(){
        Intent i = new Intent(getApplicationContext(),ActivityMain.class);
        startActivity(i);
        // finish removes the splash, so back from the main screen does not return here.
        finish();
    }

    @Override
    public void threadStart() {

    }

    @Override
    public void onComplete(String json) {
        iv_logo.startAnimation(anim_out);
        // The main activity is started right after the fade-out begins, without waiting for it to
        // end.
        toMain();
    }

    @Override
    public void onError(String str) {

    }

}
