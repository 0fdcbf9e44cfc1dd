package com.brirebex.musicclient;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Help screen with six collapsible sections that work as an accordion: opening one closes any
 * other open section. All four arrays are indexed by the same position, so frame i toggles text
 * block i and restyles indicator view i and highlight view i. The id arrays and the six-element
 * arrays must stay the same length, because initviews walks them together.
 */
public class ActivityHelp extends ActivityBase implements View.OnClickListener {
	
	private FrameLayout[] frames;
	private int[] frameIds={R.id.frame1,R.id.frame2,R.id.frame3,R.id.frame4,R.id.frame5,R.id.frame6};
	private LinearLayout[] linear;
	private int[] linearId={R.id.linear_text1,R.id.linear_text2,R.id.linear_text3,
							R.id.linear_text4,R.id.linear_text5,R.id.linear_text6};
	private View[] view_blues;
	private int[] view_blueIds={
			R.id.view_blue1,R.id.view_blue2,R.id.view_blue3,R.id.view_blue4,
			R.id.view_blue5,R.id.view_blue6};
	private View[] views;
	private int[] viewIds={R.id.view1,R.id.view2,R.id.view3,
			R.id.view4,R.id.view5,R.id.view6};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_help);
    	initviews();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    }
    @Override
    protected void onPause() {
    	super.onPause();
    }
    private void initviews(){
    	frames=new FrameLayout[6];
    	linear=new LinearLayout[6];
    	view_blues=new View[6];
    	views=new View[6];
    	for (int i = 0; i < frames.length; i++) {
    		frames[i]=(FrameLayout) findViewById(frameIds[i]);
    		frames[i].setOnClickListener(this);
    		view_blues[i]=findViewById(view_blueIds[i]);
    		linear[i]=(LinearLayout) findViewById(linearId[i]);
    		views[i]=findViewById(viewIds[i]);
		}
    	findViewById(R.id.btn_back).setOnClickListener(onclicklistener);
    }
    /**
     * Closes every open section, resetting its indicator to help_up and hiding its highlight, then
     * marks the given section with help_down and shows its highlight; the caller makes the
     * section's text visible.
     */
    private void setBtnBackground(int position){
    	for (int i = 0; i < linear.length; i++) {
    		if (linear[i].getVisibility()==View.VISIBLE){
    			linear[i].setVisibility(View.GONE);
    			views[i].setBackgroundDrawable(AppMRadar.getInstance().getDrawable(
							R.drawable.help_up));
    			view_blues[i].setVisibility(View.INVISIBLE);
    		}
		}
    	views[position]
    				.setBackgroundDrawable(AppMRadar.getInstance()
    				.getDrawable(R.drawable.help_down));
    	view_blues[position].setVisibility(View.VISIBLE);
    }
	/**
	 * Finds the clicked frame by comparing ids; a visible section is closed and restyled in place,
	 * and a hidden one is opened through setBtnBackground so only one stays open.
	 */
	@Override
	public void onClick(View v) {
		for (int i = 0; i < frames.length; i++) {
			if (v.getId()==frameIds[i]){
				if (linear[i].getVisibility()==View.VISIBLE){
		    			linear[i].setVisibility(View.GONE);
		    			views[i].setBackgroundDrawable(AppMRadar.getInstance().getDrawable(
									R.drawable.help_up));
		    			view_blues[i].setBackgroundDrawable(AppMRadar.getInstance().getDrawable(
										R.drawable.help_up));
		    			view_blues[i].setVisibility(View.INVISIBLE);
		    		}
				else {
					setBtnBackground(i);
					linear[i].setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
