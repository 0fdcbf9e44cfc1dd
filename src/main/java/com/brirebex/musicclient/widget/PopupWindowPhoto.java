/*
 * Full-screen popup anchored at the bottom that offers either taking a photo or picking one from
 * the gallery. While it is open, a shade view is shown, and the dismiss callback hides the shade
 * again. Either choice starts an activity for result through the Context, which must therefore be
 * an Activity. Both choices use the request code PHOTO, and tapping the popup's linear background
 * closes it.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.brirebex.musicclient.R;

import java.io.File;

public class PopupWindowPhoto implements View.OnClickListener,OnDismissListener{
	/**
	 * Request codes the host Activity receives in onActivityResult.
	 */
	public static final int CROP = 100,PHOTO = 101;
	private Context context;  
	private View view,view_shader;
	private PopupWindow pop;
	/**
	 * Target file path used by toPic: its parent folders are created and any existing file at this
	 * path is deleted before the gallery opens.
	 */
	private String path;
	public PopupWindowPhoto(Context context,View view_shader,String path){
		this.context = context;
		this.view_shader = view_shader;
		this.path = path;
		view = LayoutInflater.from(context).inflate(R.layout.pop_photo, null);
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		pop.setAnimationStyle(R.style.AnimationFade);
		pop.setOutsideTouchable(true);
		// An empty background drawable is what lets outside touches and the back key dismiss a
		// PopupWindow on older Android versions.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOnDismissListener(this);
		view.findViewById(R.id.btn_carmer).setOnClickListener(this);
		view.findViewById(R.id.btn_pics).setOnClickListener(this);
		view.findViewById(R.id.linear).setOnClickListener(this);
	}
	
	public void show(){
		view_shader.setVisibility(View.VISIBLE);
		pop.showAtLocation(view_shader, Gravity.BOTTOM, 0, 0);
	}
	
	@Override
	public void onDismiss() {
		view_shader.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear:
			if(pop.isShowing()){
				pop.dismiss();
			}
			break;
		case R.id.btn_carmer:
			toCarmer();
			// The popup is dismissed after the intent is sent, and its dismiss callback hides the
			// shade.
			pop.dismiss();
			break;
		case R.id.btn_pics:
			toPic();
			pop.dismiss();
			break;
		}
	}
	/**
	 * 启动相机拍照
	 */
	private void toCarmer(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		((Activity) context).startActivityForResult(intent, PHOTO);
	}
	
	/**
	 * 启动图库选择图片
	 */
	private void toPic(){
		File file = new File(path);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		// Removes any earlier file, so no older image is left at path when the result comes back.
		if (file.exists()) {  
			file.delete();  
		}
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
		((Activity) context).startActivityForResult(intent, PHOTO);
	}

}
