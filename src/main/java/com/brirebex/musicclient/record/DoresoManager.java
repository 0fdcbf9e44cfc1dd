/*
 * Coordinates one audio job at a time: online recognition of live audio, recording to a file only,
 * or recognition of a stored file. A state field set by the start methods allows a new start only
 * from idle. Stop and cancel signal whichever worker that state names, then return to idle. Online
 * recognizers and recordings go to the shared single-thread pool, so a newly submitted job runs
 * only after the previous task's run returns.
 */
package com.brirebex.musicclient.record;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brirebex.musicclient.util.MRadar;

import java.io.File;
import java.util.concurrent.Future;

/**
 * 在线识别，包括录音，录音存储到文件 本地识别
 */
public class DoresoManager {

    private static final int STATE_IDLE = 0;
    private static final int STATE_RECOGNIZE_ONLINE = 1;
    private static final int STATE_RECORD_ONLY = 2;
    private static final int STATE_RECOGNIZE_OFFLINE = 3;
    private static final String TAG = "Doreso";

    private int mState;
    private DoresoListener mListener;
    private Context mContext;
    private String mKey;

    private OnlineRecognizer mOnlineRecognizer;
    private OfflineRecognizer mOfflineRecognizer;

    private Record mRecord;
    /**
     * Recording length in milliseconds handed to each new worker; for online recognition, 0 (the
     * default) sets no length limit.
     */
    private long mDuration;

    private Future<?> mFuture;

    public DoresoManager(Context context, String appKey) {
        this.mContext = context;
        this.mKey = appKey;
        // Fills the process-wide options only when empty, so later managers reuse the value that
        // the online recognizer passes to the native client's init.
        if(TextUtils.isEmpty(MRadar.Record.OPTIONS)) {
            MRadar.Record.OPTIONS = DoresoUtils.GetOptions(context);
        }
    }

    public void setListener(DoresoListener l) {
        this.mListener = l;
    }

    /**
     * @param timeInMillisecond 录音时长，单位毫秒。
     */
    public void setDuration(long timeInMillisecond){
        mDuration = timeInMillisecond;
    }

    /**
     * 开始在线识别
     * @param saveFile 识别的同时，把录音存到此文件中
     */
    public void start(File saveFile) {
        if(mState == STATE_IDLE) {
            mState = STATE_RECOGNIZE_ONLINE;
            // The earlier recognizer is dropped and its future cancelled without interrupting: a
            // task that has not begun is kept from running, while one already running keeps the
            // pool thread until its loop ends.
            if(mOnlineRecognizer != null) {
                mOnlineRecognizer = null;
                mFuture.cancel(false);
            }
            mOnlineRecognizer = new OnlineRecognizer(mContext, mKey, mDuration, saveFile, mListener);
            mFuture = DoresoThreadPoll.getInstance().getThreadPool().submit(mOnlineRecognizer);
        }else {
            Log.e(TAG, "ilegal state " + mState);
        }
    }


    public void flush() {
        // Returns to idle without signalling any worker, so a running task keeps going and a new
        // start is queued behind it.
        mState = STATE_IDLE;
    }

    public void stop() {

        // Only the worker that matches the current state is asked to stop; it leaves its loop and
        // reports through the listener on its own thread.
        if (mState == STATE_RECOGNIZE_ONLINE) {
            if (mOnlineRecognizer != null) {
                mOnlineRecognizer.reqStop();
            }
        } else if (mState == STATE_RECORD_ONLY) {
            if (mRecord != null) {
                mRecord.reqStop();
            }
        } else if (mState == STATE_RECOGNIZE_OFFLINE) {
            if (mOfflineRecognizer != null) {
                mOfflineRecognizer.reqStop();
            }
        }
        mState = STATE_IDLE;
    }

    public void cancel() {

        if (mState == STATE_RECOGNIZE_ONLINE) {
            if (mOnlineRecognizer != null) {
                // The native client is cancelled only outside buffering mode, in which audio goes
                // to the record queue instead of to the client.
                if(!mOnlineRecognizer.getIsRecord()) {
                    mOnlineRecognizer.getNmclient().cancel();
                }
                // reqCancel also detaches the listener, so the worker sends no further callbacks
                // and skips its final result.
                mOnlineRecognizer.reqCancel();

            }
        } else if (mState == STATE_RECORD_ONLY) {
            if (mRecord != null) {
                mRecord.reqCancel();
                if (mOfflineRecognizer != null) {
                    mOfflineRecognizer.getNmclient().cancel();
                }
            }
        } else if (mState == STATE_RECOGNIZE_OFFLINE) {
            if (mOfflineRecognizer != null) {
                mOfflineRecognizer.reqCancel();
                mOfflineRecognizer.getNmclient().cancel();
            }
        }
        mState = STATE_IDLE;
    }

    /**
     * 只是录音，不识别。
     * @param saveFile 录音存到此文件
     */
    public void startRecord(File saveFile) {
        if(mState == STATE_IDLE) {
            mState = STATE_RECORD_ONLY;

            // At most one earlier task is cancelled: a previous online recognizer takes
            // precedence, otherwise a previous recording.
            if(mOnlineRecognizer != null) {
                mOnlineRecognizer = null;
                mFuture.cancel(false);
            }else if(mRecord != null) {
                mRecord = null;
                mFuture.cancel(false);
            }

            mRecord = new Record(saveFile, mDuration, mListener);
            mFuture = DoresoThreadPoll.getInstance().getThreadPool().submit(mRecord);
        }else {
            Log.e(TAG, "ilegal state " + mState);
        }
    }

    /**
     * @param isrecord 开始录音 true，停止录音 false
     */
    public void setIsRecord(boolean isrecord) {
        // Buffering is switched only while online recognition runs; in any other state the call
        // does nothing.
        if (mState == STATE_RECOGNIZE_ONLINE) {
            if (mOnlineRecognizer != null) {
                mOnlineRecognizer.setIsRecord(isrecord);
            }
        }
    }

    public boolean getIsRecord() {
        // Reads the last online recognizer's flag in any state, because stop and cancel leave that
        // object in place; before any online start it returns false.
        if(mOnlineRecognizer != null) {
            return mOnlineRecognizer.getIsRecord();
        }else{
            return false;
        }
    }
    
    /**
     * 识别本地文件
     * @param recogFile 要识别的文件
     */
    public void startRecognize(File recogFile) {
        if(mState == STATE_IDLE) {
            mState = STATE_RECOGNIZE_OFFLINE;
            // The offline recognizer is launched by its own start call instead of being submitted
            // to the shared pool.
            mOfflineRecognizer = new OfflineRecognizer(mContext, mKey, mDuration, recogFile, mListener);
            mOfflineRecognizer.start();
        }else {
            Log.e(TAG, "ilegal state " + mState);
        }
    }
}
