/*
 * Shares a recognised track to WeChat Moments as a music post. shareWeathat first asks the server
 * for the track's playable URL by its md5 and shows a progress dialog while the request runs. On
 * success, shareWechat builds the share parameters around that URL and hands them to ShareSDK. A
 * failure in either step shows the same failure toast.
 */
package com.brirebex.musicclient.util;

import android.app.ProgressDialog;
import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.HashMap;

import org.apache.http.Header;

public class Wechat {
	private Context mcontext;
	
	private ProgressDialog progress;
	
	boolean isExists;
	
	public Wechat(Context context) {
		mcontext = context;
		// One cancelable dialog serves every share started from this instance.
		progress = new ProgressDialog(mcontext);
		progress.setMessage(MRadarUtil.getString(mcontext,R.string.loading_feedback));
		progress.setCancelable(true);
	}


	public void shareWeathat(final DoresoMusicTrack track) {
		Logger.e("md5", track.getMd5());
		RequestParams param = new RequestParams();
		param.add("md5", track.getMd5());
		MRadarRestClient.get("http://music.vendor.example/musicData/get_share_url.php", param, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// The whole response body is used as the music URL, with no parsing.
				shareWechat(track, response);
				progress.dismiss();
				Logger.e("responseString", "responseString:"+response);
			}
			
			@Override
			public void onFailure(int statusCode,Header[] headers, String responseString, Throwable throwable) {
				// On failure no share is attempted.
				MRadarUtil.show(mcontext, R.string.dofail);
				progress.dismiss();
			}
			
			@Override
			public void onStart() {
				super.onStart();
				progress.show();
			}
		});
	}
	
	private void shareWechat(DoresoMusicTrack track,String response) {
		WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
		// The artist goes in the title and the track name in the text; the cover image is fetched
		// by the same md5.
		sp.title = track.getArtist();
		sp.text = track.getName();
		sp.imageUrl = "http://music.vendor.example/apptest/image/album?size=mid&md5="+ track.getMd5();
		sp.shareType = Platform.SHARE_MUSIC;
		sp.musicUrl = response;
		sp.url = "http://www.vendor.example/share/phone.html";  //微信消息的链接地址，也就是点击微信消息跳转的地址
		
		Platform wechats = ShareSDK.getPlatform(this.mcontext, WechatMoments.NAME);
		wechats.setPlatformActionListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				MRadarUtil.show(mcontext, R.string.dofail);
			}
			
			// A completed share shows nothing; only error and cancel report back to the user.
			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				
			}
			
			@Override
			public void onCancel(Platform arg0, int arg1) {
				MRadarUtil.show(mcontext, R.string.dofail);
			}
		});
		wechats.share(sp);
		
	}
}
