/*
 * Scroll view that reports its vertical scroll offset to a listener while the finger moves, and
 * keeps reporting after release until a fling settles. Every touch event passes on the current
 * offset. When the finger lifts, a message goes to a handler that reads the offset again after 5
 * ms. It posts again only while the offset is still changing, so the last report is the resting
 * position.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public class LocatableScrollView extends ScrollView {
    private OnScrollListener mListener;
    private int lastScrollY;
    private ScrollHandler mHandler = new ScrollHandler(this);
    
    public LocatableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mListener = onScrollListener;
    }
    
    /**
     * Polling step run from the handler. It reports top every time, but schedules another check
     * only if the offset moved since the last read, so polling stops once two reads agree.
     */
    private void checkScrollY() {
        int top = getScrollY();
        if(lastScrollY != top){
            lastScrollY = top;
            mHandler.sendMessageDelayed(mHandler.obtainMessage(), 5);
        }
        if (mListener != null) {
            mListener.onScroll(top);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mListener != null) {
            // Storing the offset here gives the first poll after release a baseline to compare
            // against.
            lastScrollY = getScrollY();
            mListener.onScroll(lastScrollY);
        }
        switch(ev.getAction()){
        case MotionEvent.ACTION_UP:
            mHandler.sendMessageDelayed(mHandler.obtainMessage(), 5);
            break;
        }
        return super.onTouchEvent(ev);
    }
    
    public interface OnScrollListener {
        void onScroll(int scrollY);
    }
    
    /**
     * Holds the view through a weak reference so queued messages don't keep a detached view alive;
     * if the reference is cleared, the poll is simply dropped.
     */
    static class ScrollHandler extends Handler{
        
        private final WeakReference<LocatableScrollView> mWeakRef;
        
        public ScrollHandler(LocatableScrollView lsv){
            mWeakRef = new WeakReference<LocatableScrollView>(lsv);
        }
        
        @Override
        public void handleMessage(Message msg) {
            LocatableScrollView lsv = mWeakRef.get();
            if (lsv != null) {
                lsv.checkScrollY();
            }
        }
    }
}
