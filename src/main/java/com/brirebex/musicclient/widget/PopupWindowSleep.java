/*
 * Bottom popup listing four sleep-timer lengths; tapping a row marks it, and the OK button closes
 * the popup and reports the choice. The adapter and the popup share mCheckedID. Row clicks set it
 * and redraw the list, and OK reads it to call onTimeSet with the index and minutes, or
 * onTimeSetCancel if no row was chosen. The caller passes in an already inflated content view,
 * which must contain sleeplist and more_ok.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.R;

/**弹出睡眠选择*/
public class PopupWindowSleep implements View.OnClickListener {
	public interface OnTimeSetListener{
		void onTimeSet(int index,int minute);
		void onTimeSetCancel();
	}
	
	private OnTimeSetListener mListener;
	private Context context;
	private PopupWindow pop;
	private TextView mTvOk;
	private ListView mSleepList;
	private SleepAdatper mSleepAdapter;
	/**
	 * Labels and minutes are parallel arrays: entry i of one matches entry i of the other, so both
	 * must keep the same length and order.
	 */
	private String[] mSleepArray = { "10min", "20min", "30min", "40min" };
	private int []mSleepTime = { 10, 20, 30, 40 };
	/**
	 * -1 means nothing is picked yet; nothing here resets it after OK, so a later show keeps the
	 * earlier choice.
	 */
	private int mCheckedID=-1;
	public PopupWindowSleep(View view,Context context) {
		this.context = context;
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		mSleepList = (ListView)view.findViewById(R.id.sleeplist);
		mSleepAdapter = new SleepAdatper(context, mSleepArray);
		mSleepList.setAdapter(mSleepAdapter);
		pop.setAnimationStyle(R.style.AnimationSleep);
		// Outside touches don't close the popup, so it closes through OK or the back key.
		pop.setOutsideTouchable(false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		mTvOk = (TextView)view.findViewById(R.id.more_ok);
		mTvOk.setOnClickListener(this);
	}
	
	public void setOnDis(PopupWindow.OnDismissListener l){
		pop.setOnDismissListener(l);
		
	}
	
	public void setOnTimeSetListener(OnTimeSetListener l){
		this.mListener = l;
	}
	
	public void show(View parent){
		pop.showAtLocation(parent, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
	}
	public boolean isShowing() {
		return pop.isShowing();
	}
	
	/**
	 * Per-row tag holding one click listener, made once for each inflated row, and the position
	 * that row currently shows. The position is rewritten on every bind, so a recycled row reports
	 * its new position.
	 */
	class TextViewHolder {
		View.OnClickListener listener;
		int position;
	}
	
	class SleepAdatper extends BaseAdapter {
		private Context mContext;
		private String[] mArray;

		public SleepAdatper(Context context,
				String[] array) {
			mContext = context;
			mArray = array;
		}

		@Override
		public int getCount() {
			return mArray.length;
		}

		@Override
		public Object getItem(int position) {
			return mArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows get their holder and listener only once; recycled rows reuse both.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listview_item_sleep, parent, false);
				final TextViewHolder holder = new TextViewHolder();
				holder.listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCheckedID = holder.position;
						mSleepAdapter.notifyDataSetChanged();
					}
				};
				convertView.setTag(holder);
				convertView.setOnClickListener(holder.listener);
			}
			TextView tv =  (TextView) convertView;
			TextViewHolder holder = (TextViewHolder) convertView.getTag();
			holder.position = position;
			tv.setText(mArray[position]);
			// The picked row is drawn in the selected colour at 25sp and the others at 20sp; after
			// a click, notifyDataSetChanged redraws every row with the new choice.
			tv.setTextColor(mContext.getResources().getColor(
					mCheckedID == position ? R.color.more_sleep_item_font_sel
							: R.color.more_sleep_item_font_nor));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					mCheckedID == position ? 25 : 20);

			return convertView;
		}
	}

	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.more_ok:
			// The popup closes even when no listener is set; in that case the choice is simply not
			// reported.
			pop.dismiss();
			if(mListener!=null){
				if(mCheckedID>=0){
					// Example: choosing the third row sets mCheckedID to 2, which gives
					// onTimeSet(2, 30). The analytics event is sent only when a row was actually
					// chosen.
					mListener.onTimeSet(mCheckedID,mSleepTime[mCheckedID]);
					MobclickAgent.onEvent(context, "more_sleep");
				}else{
					mListener.onTimeSetCancel();
				}
			}
			break;
		}
	}
}
