/*
 * Records 8 kHz 16-bit mono audio on its own thread and streams it to a native recognition client,
 * then maps the client's JSON reply to listener callbacks. Other threads steer it: reqStop ends
 * the loop normally, reqCancel ends it and suppresses the result, and setIsRecord switches
 * buffering, which parks chunks in the app's shared record queue. When buffering ends, the queued
 * chunks are drained and sent together with the next chunk. The native client is initialized and
 * started on the first recognized chunk, and stopped and released only if that happened.
 */
package com.brirebex.musicclient.record;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.brirebex.musicclient.AppMRadar;
import com.brirebex.musicclient.nativemethod.NativeMRadarClient;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineRecognizer extends Thread {
    public static final String TAG = "OnlineRecognizer";
    private static final int SAMPLE_RATE = 8000;

    private static final String HOST = "service.audio-recognition.example";

    private static final String PORT = "80";
    /**
     * Element 0 is parsed as the short port and element 1 as a byte argument for the native init.
     */
    private static final String[] SERVERS_WIFI = new String[]{"80", "10", "0"};
    private static final String[] SERVERS_2G = new String[]{"80", "5", "0"};
    private static final String[] SERVERS_3G = new String[]{"80", "8", "0"};

    private String mKey;
    private Context mContext;
    private File mSaveFile;
    private DoresoListener mListener;
    /**
     * Counts bytes of recognized chunks only; buffered chunks never add to it.
     */
    private long mByteCount;
    /**
     * Byte budget: for example, a 10000 ms duration gives 160000 bytes, reached on the 157th
     * 1024-byte read; 0 disables the limit.
     */
    private long mMaxByte;
    /**
     * started tells whether the native client was initialized and started, which decides whether
     * it is stopped and released at the end.
     */
    private volatile boolean mStop, started;
    private volatile boolean mCancel;
    /**
     * Set from the caller's thread through setIsRecord; while true, chunks go to the record queue
     * instead of to recognition.
     */
    private boolean isRecording;
    private NativeMRadarClient nmclient = null;
    private String mErrorMsg = "";

    protected OnlineRecognizer(Context context, String key, long duration, File saveFile, DoresoListener listener) {
        this.mContext = context;
        this.mKey = key;
        // 8000Hz、16位单声道：每毫秒 16 字节
        this.mMaxByte = 16L * duration;
        this.mSaveFile = saveFile;
        this.mListener = listener;
        nmclient = new NativeMRadarClient();
        // Clears the shared last-record stream so that it holds only this session's recognized
        // audio.
        AppMRadar.getInstance().getLastRecordStream().reset();
    }

    public NativeMRadarClient getNmclient() {
        return nmclient;
    }

    protected void reqStop() {
        mStop = true;
    }

    protected void setIsRecord(boolean isrecord) {
        this.isRecording = isrecord;
    }

    protected boolean getIsRecord() {
        return isRecording;
    }

    protected void reqCancel() {
        mCancel = true;
        // Clearing the listener makes every later callback check in run skip, including
        // onRecordEnd.
        mListener = null;
    }

    /**
     * Chooses init arguments by network type code; an unlisted type skips init and returns 0.
     */
    private int nmcInit() {
        int ret = 0;
        switch (NetUtil.getNetworkType(mContext)) {

            case 3000:
                ret = nmclient.init(mKey, HOST, Short.parseShort(SERVERS_WIFI[0]), Byte.parseByte(SERVERS_WIFI[1]), MRadar.Record.OPTIONS);
                break;

            case 3001:
                ret = nmclient.init(mKey, HOST, Short.parseShort(SERVERS_2G[0]), Byte.parseByte(SERVERS_2G[1]), MRadar.Record.OPTIONS);
                break;

            case 3002:
                ret = nmclient.init(mKey, HOST, Short.parseShort(SERVERS_3G[0]), Byte.parseByte(SERVERS_3G[1]), MRadar.Record.OPTIONS);
                break;

            default:
                break;
        }
        return ret;

    }

    @Override
    public void run() {
        // Without a network, no recorder or native client is created and the error is the only
        // callback.
        if (!NetUtil.isNetworkEnable(mContext)) {
            if (mListener != null) {
                mListener.onError(4001, "NETWORK_UNAVAILABLE");
            }
            return;
        }

        int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Logger.e("bufferSize", minBuf + "///");
        final AudioRecord mRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBuf);
        // A recorder that failed to initialize is released right away, and no other callback
        // follows the error.
        if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            if (mListener != null) {
                mListener.onError(4004, "RECORD_INIT_FAIL");
            }

            try {
                mRecorder.release();
            } catch (Exception ignore) {

            }
            return;
        }
        // A save file that cannot be opened only disables file output; recognition still proceeds.
        FileOutputStream fos = null;
        try {
            if (mSaveFile != null) {
                File parent = mSaveFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                fos = new FileOutputStream(mSaveFile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        int result = 0;
        try {
            byte[] buf = new byte[1024];
            mRecorder.startRecording();

            while (!mStop && !mCancel) {
                int len = mRecorder.read(buf, 0, buf.length);

                if (len > 0) {
                    // Each read is copied into a fresh array because buf is reused on every read,
                    // while the copy may stay in the queue.
                    byte[] data = new byte[len];
                    System.arraycopy(buf, 0, data, 0, len);
                    // Buffered chunks skip recognition, volume reporting and the byte limit.
                    if (isRecording) {
                        AppMRadar.getInstance().getRecordQueue().addRecord(data);
                        continue;
                    }
                    // The client starts on the first chunk that is not buffered, so a session that
                    // only buffers never starts it.
                    if (!started) {

                        nmcInit();
                        nmclient.start();
                        started = true;
                    }

                    // Only chunks that pass this point reach the last-record stream; queued chunks
                    // are sent to the client but not added here.
                    AppMRadar.getInstance().getLastRecordStream().write(buf, 0, len);
                    byte[] combined = null;
                    int size = 0;
                    // Drains exactly the entries counted now and sends them, then the chunk just
                    // read, in one recognize call.
                    if ((size = AppMRadar.getInstance().getRecordQueue().getSize()) > 0) {
                        // 先识别暂存在队列中的录音
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        for (int i = 0; i < size; i++) {
                            baos.write(AppMRadar.getInstance().getRecordQueue().getHeadRecord());
                        }
                        baos.write(data);
                        combined = baos.toByteArray();
                        // The drained backlog and the current chunk go out in one call, e.g. three
                        // queued 1024-byte chunks plus 640 new bytes give 3712 bytes.
                        result = nmclient.recognize(combined, combined.length);
                        baos.reset();
                    } else {
                        // Only chunks recognized directly, outside a queue drain, are written to
                        // the save file.
                        if (fos != null) {
                            try {
                                fos.write(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        result = nmclient.recognize(data, data.length);
                    }
                    double volume = DoresoUtils.computeDb(buf, len);
                    if (mListener != null) {
                        mListener.onVolumeChanged(volume);
                    }
                    // Only the current chunk's length counts toward the limit; any result other
                    // than OK ends the loop, but onRecordEnd and result handling still run.
                    if (result == NativeMRadarClient.ASRCLIENT_OK) {
                        mByteCount += len;
                        if (mMaxByte != 0 && mByteCount >= mMaxByte) {
                            reqStop();
                        }
                    } else {
                        break;
                    }
                }
            }

            // Reached after stop, cancel, the byte limit or a failed recognize; an exception
            // thrown in the loop skips it.
            if (mListener != null) {
                mListener.onRecordEnd();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (mRecorder != null && mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            mRecorder.stop();
            mRecorder.release();
        }

        if (started) {
            nmclient.stop();
        }

        // Cancelled sessions skip result handling; otherwise the reply's code is mapped, e.g.
        // errorcode 10007 becomes onError 4017, and an unparsable reply (-1) falls to the default
        // 4012.
        if (!mCancel) {

            String jsonResult = nmclient.getResult();
            switch (checkResult(jsonResult)) {
                case 0:
                    if (mListener != null) {
                        mListener.onFinish(DoresoJSON.GetJSONString(jsonResult), jsonResult);
                    }
                    break;

                case 10001:
                    if (mListener != null) {
                        mListener.onError(4011, mErrorMsg);
                    }
                    break;

                case 10003:
                case 10004:
                case 10005:
                case 10006:
                case 20001:
                    if (mListener != null) {
                        mListener.onError(4013, mErrorMsg);
                    }
                    break;
                case 10007:
                    if (mListener != null) {
                        mListener.onError(4017, mErrorMsg);
                    }
                    break;
                case 10008:
                    if (mListener != null) {
                        mListener.onError(4018, mErrorMsg);
                    }
                    break;

                case 10002:
                default:
                    if (mListener != null) {
                        mListener.onError(4012, mErrorMsg);
                    }
                    break;
            }
        }

        // Release follows getResult because the reply is read from the client first.
        if (started) {
            nmclient.release();
        }
    }

    /**
     * Reads the first object of the reply array. Unparsable text gives -1, a missing errorcode
     * means success (0), and otherwise the code is returned and mErrorMsg becomes the error field
     * or empty; e.g. [{"errorcode":10001,"error":"x"}] gives 10001 with message x.
     */
    private int checkResult(String result) {
        int code = -1;
        JSONObject obj = null;
        try {
            JSONArray array = new JSONArray(result);
            obj = array.getJSONObject(0);
        } catch (JSONException e) {
            return code;
        }
        try {
            code = obj.getInt("errorcode");
            mErrorMsg = "";
            try {
                mErrorMsg = obj.getString("error");
            } catch (Exception e) {
            }
        } catch (JSONException e) {
            // 没有 errorcode，即识别成功
            code = 0;
        }
        return code;
    }


}
