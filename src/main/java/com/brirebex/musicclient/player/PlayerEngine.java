/*
 * Plays a playlist through one MediaPlayer subclass at a time, choosing for each track a local
 * file, a direct stream URL, or a stream that is downloaded into a cache file and played from that
 * file as it grows. play, playFromPosition, next and prev release the current InternalMediaPlayer
 * and build a fresh one when the track changes, while pause, stop and seekTo act on the current
 * one. play, pause, stop, seekTo, playFromPosition, prepareAgain and the prepared, completion and
 * error callbacks synchronize on mLock. Every prepare ends in a seek to the stored position, and
 * onSeekComplete then starts or pauses, so playback begins only after that seek. A normal
 * completion, or an error the listener does not claim, can post a next() call to
 * mUpdateTimeHandler, which also runs a 200 ms progress loop.
 */
package com.brirebex.musicclient.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.LinkedList;

public class PlayerEngine {

    public static final String TAG = "PlayerEngine";
    /**
     * getPlayTrackType picks one of these for each player: NATIVE plays the track's music path,
     * ONLINE_ONLY gives the stream URL to MediaPlayer, and ONLINE_CACHE downloads the stream to a
     * cache file and plays that file.
     */
    private static final int TYPE_NATIVE = 1;
    private static final int TYPE_ONLINE_ONLY = 2;
    private static final int TYPE_ONLINE_CACHE = 3;

    /**
     * Read by next and prev; with REPEAT_CURRENT the index stays put unless forced, so play(true)
     * rebuilds a player for the same track and restarts it.
     */
    public static final int REPEAT_ALL = 0;
    public static final int REPEAT_RANDOM = 1;
    public static final int REPEAT_CURRENT = 2;
    private int mCurRepeatMode = REPEAT_ALL;

    private Playlist mCurPlayList;
    private PlayerEngineListener mPlayerEngineListener;

    /**
     * The one live player; it is replaced on each track change and set to null by stop.
     */
    private InternalMediaPlayer mCurrentMediaPlayer;
    /**
     * Only read by getPlayTrackType when a player is constructed, so a change applies to the next
     * track built, not the one playing.
     */
    private boolean mDoDownloadWhilePlay = true;

    private Object mLock = new Object();
    /**
     * Engine-level intent rather than MediaPlayer state: set by play and playFromPosition, cleared
     * by pause, stop and handleError, and it gates the progress reports.
     */
    private boolean mIsPlaying;

    /**
     * Passed to the listener's onTrackError as the errorType argument.
     */
    public static final int ERROR_NETWORK = 0;
    public static final int ERROR_INVALID_URL = 1;
    public static final int ERROR_DATASOURCE = 2;
    public static final int ERROR_IO = 3;
    public static final int ERROR_UNKNOWN = 4;
    public static final int ERROR_SERVER_DIED = 5;

    public void setPlaylist(Playlist playlist) {
        mCurPlayList = playlist;
    }

    public Playlist getPlaylist() {
        return mCurPlayList;
    }

    public void setDoDownloadWhilePlay(boolean doDownloadWhilePlay) {
        mDoDownloadWhilePlay = doDownloadWhilePlay;
    }

    /**
     * Each instance serves one track and is its own listener for all five MediaPlayer callbacks.
     * mState is tracked by hand, and the do* methods check it before calling MediaPlayer so that
     * calls made in the wrong state are skipped.
     */
    private class InternalMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnSeekCompleteListener {
        public static final int STATE_IDLE = 0;
        public static final int STATE_INITIALIZED = 1;
        public static final int STATE_PREPARING = 2;
        public static final int STATE_PREPARED = 3;
        public static final int STATE_STARTED = 4;
        public static final int STATE_PAUSED = 5;
        public static final int STATE_COMPLETED = 7;
        public static final int STATE_STOPPED = 6;

        public int mType = TYPE_NATIVE;
        public int mState;
        public OnLinePlayTask mTask;
        public MusicTrack mTrack;
        public boolean mPlayAfterPrepare;
        /**
         * Playback position in ms that onPrepared seeks to: 0 for a new player, the value set by
         * playFromPosition, or the point kept when a cache underrun forces a new prepare.
         */
        public int mPosition;
        /**
         * True from the start of a seek until onSeekComplete; while it is set, doSeekTo ignores
         * further requests.
         */
        public boolean mSeeking;
        /**
         * Set by the download thread only when every byte of the content length was written;
         * doRelease then moves the cache file into the music folder.
         */
        public boolean mFullyCached = false;

        /**
         * Together with mTimesFailed this counts errors whose what code is -1 within one
         * FAIL_TIME_FRAME window.
         */
        private long mLastFailTime;
        private long mTimesFailed;
        /**
         * Set first in doRelease; callbacks and the download thread check it so that a player
         * already replaced stops reporting to the listener and stops writing the cache.
         */
        public boolean mReleased = false;

        public InternalMediaPlayer(MusicTrack track) {
            mTrack = track;
            // Fixed at construction; getPlayTrackType may also store a local path on the track.
            mType = getPlayTrackType(track);

            // Stream type and listeners are set while the player is still idle, before any data
            // source.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            setOnPreparedListener(this);
            setOnBufferingUpdateListener(this);
            setOnCompletionListener(this);
            setOnErrorListener(this);
            setOnSeekCompleteListener(this);

            mState = STATE_IDLE;
        }

        public void doPlay() {
            // Set in every state, so a play() that arrives while the player is preparing makes
            // onSeekComplete start playback instead of pausing.
            mPlayAfterPrepare = true;
            Logger.e("doPlay", "mState:" + mState);
            switch (mType) {
                case TYPE_ONLINE_CACHE:
                case TYPE_ONLINE_ONLY:
                    // IDLE starts the download or stream thread, and PAUSED resumes; any other
                    // state changes nothing except the flag above.
                    if (mState == STATE_IDLE) {
                        mTask = new OnLinePlayTask(this, mTrack, mType);
                        mTask.start();
                    } else if (mState == STATE_PAUSED) {
                        start();
                        mState = STATE_STARTED;
                        // Removing before posting keeps a single progress loop running instead of
                        // stacking duplicate runnables.
                        mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
                        mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 200);
                    }
                    break;
                case TYPE_NATIVE:
                    try {
                        if (mState == STATE_IDLE) {
                            setDataSource(mTrack.getMusicPath());
                            mState = STATE_INITIALIZED;
                            if (!mReleased && mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackPreparing(mTrack);
                            }
                            // Returns at once; onPrepared then seeks, and onSeekComplete decides
                            // whether to start.
                            prepareAsync();
                            mState = STATE_PREPARING;
                        } else if (mState == STATE_PAUSED) {
                            start();
                            mState = STATE_STARTED;
                            mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
                            mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 200);
                        }
                    } catch (Exception e) {
                        // A path that cannot be opened lands here and is reported as
                        // ERROR_DATASOURCE unless the player was already released.
                        e.printStackTrace();
                        if (!mReleased) {
                            handleError(ERROR_DATASOURCE, mTrack, "TYPE_NATIVE " + e.toString());
                        }
                    }
                    break;
            }
        }

        public void doRelease() {
            // Marked released before reset and release so callbacks that race with teardown see
            // the flag and return early.
            mReleased = true;
            mState = STATE_IDLE;
            reset();
            release();
            // A completed download is kept by renaming the cache file to the track's music path,
            // and the listener hears of it only if the rename succeeds.
            if (mFullyCached) {
                String srcFileName = Utils.getCachePath(mTrack.getMusicID());
                File cacheFile = new File(srcFileName);
                if (cacheFile.exists()) {// 如果存在
                    String dstFileName = Utils.getMusicPath(mTrack.getMusicID());
                    File dstFile = new File(dstFileName);
                    // An existing file at the music path is left alone, so a track already stored
                    // locally is never overwritten.
                    if (!dstFile.exists()) {
                        boolean success = cacheFile.renameTo(dstFile);
                        if (success) {
                            if (mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackCached(mTrack);
                            }
                        }
                    }
                }
            }
        }

        public void doPause() {
            // Clearing the flag first means a pause during preparation makes onSeekComplete settle
            // in PAUSED rather than starting.
            mPlayAfterPrepare = false;
            // Only a started player is paused; in other states only the flag changes.
            if (mState == STATE_STARTED) {
                try {
                    pause();
                    mState = STATE_PAUSED;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }

        public void doStop() {
            mPlayAfterPrepare = false;
            // Only STARTED or PAUSED are stopped; other states skip the call and go straight to
            // doRelease when called from stop().
            if (mState == STATE_STARTED || mState == STATE_PAUSED) {
                try {
                    stop();
                    mState = STATE_STOPPED;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        }

        public void doSeekTo(int msec) {
            // A second seek while one is pending, or any seek before prepare completes, is
            // dropped.
            if (!mSeeking) {
                if (mState == STATE_PREPARED
                        || mState == STATE_STARTED
                        || mState == STATE_PAUSED) {
                    try {
                        mSeeking = true;
                        seekTo(msec);
                        // Recorded at once so the target is kept if the player has to prepare
                        // again before the seek finishes.
                        mPosition = msec;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns 0 unless the player is prepared, started or paused, and also when getDuration
         * throws.
         */
        public int doGetDuration() {
            int duration = 0;
            if (mState == STATE_PREPARED
                    || mState == STATE_STARTED
                    || mState == STATE_PAUSED) {
                try {
                    duration = getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return duration;
        }

        /**
         * Same state guard as doGetDuration; 0 while idle, preparing, stopped or completed.
         */
        public int doGetPosition() {
            int currentPosition = 0;
            if (mState == STATE_PREPARED
                    || mState == STATE_STARTED
                    || mState == STATE_PAUSED) {
                try {
                    currentPosition = getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return currentPosition;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            synchronized (mLock) {
                if (!mReleased) {
                    mState = STATE_PREPARED;
                    if (mPlayerEngineListener != null) {
                        mPlayerEngineListener.onTrackPrepared(mTrack);
                    }
                    // Every prepare ends in a seek, so mSeeking blocks outside seeks until
                    // onSeekComplete decides whether to start.
                    mSeeking = true;
                    // A resumed cache play kept at 237000 ms seeks back there, and a fresh track
                    // seeks to 0.
                    mp.seekTo(mPosition);
                }
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // For TYPE_ONLINE_CACHE the download loop also calls this directly with its own byte
            // percentage, so the listener gets both sources.
            if (!mReleased) {
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackBuffering(percent);
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            synchronized (mLock) {
                if (!mReleased) {
                    mState = STATE_COMPLETED;
                    mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
                    // In cache mode, while the download still runs, a completion that lands within
                    // 4000 ms of the reported duration does not advance the playlist. Instead it
                    // keeps the position, marks the bytes downloaded so far as the break point and
                    // polls until the cache has grown, then prepares again from the cache file. Any
                    // other completion moves on with next(false).
                    if (mType == TYPE_ONLINE_CACHE && !mFullyCached
                            && (mp.getDuration() - mp.getCurrentPosition()) < 4000) {
                        // With a reported duration of 240000 ms and a position of 237000 ms, the
                        // gap of 3000 is under 4000, so 237000 is kept as the resume point.
                        mPosition = mp.getCurrentPosition();
                        mTask.mBreakSize = mTask.mBufferSize;// 此时做断点续传，上次的
                        if (mPlayerEngineListener != null) {
                            mPlayerEngineListener.onTrackPreparing(mTrack);
                        }
                        mState = STATE_PREPARING;
                        // The first check runs on mCheckHandler's thread 1000 ms later.
                        CheckBufferSizeTask task = new CheckBufferSizeTask(mTask);
                        mCheckHandler.postDelayed(task, 1000);
                    } else {
                        // Posted rather than called, so next() and play() run later on the handler
                        // thread, outside this callback and its lock.
                        mUpdateTimeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                next(false);
                            }
                        });
                    }
                }
            }
        }

        @Override
        public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
            synchronized (mLock) {
                if (!mReleased) {
                    // MEDIA_ERROR_UNKNOWN goes straight to handleError without touching the
                    // failure window.
                    if (what == MEDIA_ERROR_UNKNOWN) {
                        handleError(ERROR_UNKNOWN, mTrack, "extra " + extra);
                    } else {
                        // For what == -1, a failure more than FAIL_TIME_FRAME after the window
                        // start resets the count to 1; otherwise the count rises.
                        if (what == -1) {
                            long now = System.currentTimeMillis();
                            // Failures at 0, 400 and 800 ms give counts 1, 2 and 3, and the third
                            // is over ACCEPTABLE_FAIL_NUMBER, so it returns from inside the
                            // branch.
                            if ((now - mLastFailTime) > FAIL_TIME_FRAME) {
                                mTimesFailed = 1;
                                mLastFailTime = now;
                            } else {
                                mTimesFailed++;
                                if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                                    handleError(ERROR_UNKNOWN, mTrack, "MediaPlayer Error " + what + " extra " + extra);
                                    return true;
                                }
                            }
                        }
                        // Reached for every other non-released error, so handleError runs once per
                        // error on either path.
                        handleError(ERROR_UNKNOWN, mTrack, "MediaPlayer Error " + what + " extra " + extra);
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Takes the position the player actually reached, which can differ from the requested
            // msec.
            mPosition = mp.getCurrentPosition();
            mSeeking = false;
            // Only the seek that follows a prepare changes state; user seeks while started or
            // paused just update mPosition and clear mSeeking.
            if (mState == STATE_PREPARED) {
                if (mPlayAfterPrepare) {
                    mp.start();
                    mState = STATE_STARTED;
                    mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
                    mUpdateTimeHandler.postDelayed(mUpdateTimeTask, 200);
                } else {
                    // A prepare that ends without a play request stops the progress loop and waits
                    // for doPlay's PAUSED branch.
                    mState = STATE_PAUSED;
                    mUpdateTimeHandler.removeCallbacks(mUpdateTimeTask);
                }
            }
        }

    }

    /**
     * Handler() binds to the Looper of the thread that creates PlayerEngine, and
     * CheckBufferSizeTask runs there.
     */
    private Handler mCheckHandler = new Handler();

    /**
     * Waits for a cache download to get far enough past the break point before preparing the cache
     * file again.
     */
    private class CheckBufferSizeTask implements Runnable {

        public CheckBufferSizeTask(OnLinePlayTask mTask) {
            this.mTask = mTask;
        }

        public OnLinePlayTask mTask;

        @Override
        public void run() {
            // Runs on mCheckHandler's thread while the download thread keeps raising mBufferSize.
            if (mTask.checkPrepare()) {
                mTask.prepareAgain();// 会检测是否已经释放掉，如果已经释放掉了，那就不播放咯-
            } else if (!mTask.mMediaPlayer.mReleased) {
                // Polls every 2000 ms after the first check, which onCompletion schedules 1000 ms
                // out. It keeps polling until checkPrepare passes or the player is released.
                mCheckHandler.postDelayed(this, 2000);
            }
        }
    }

    /**
     * Window and limit for the repeated-failure count in onError: more than 2 failures of that
     * kind within 1000 ms.
     */
    private final static long FAIL_TIME_FRAME = 1000L;
    private final static int ACCEPTABLE_FAIL_NUMBER = 2;

    /**
     * Up to five recent handleError timestamps in ms, oldest first; they are used to hold off
     * skipping when errors come in bursts.
     */
    private LinkedList<Long> mErrorTime = new LinkedList<Long>();

    /**
     * Called from player callbacks and from the download thread; it marks the engine not playing
     * and may post next(true).
     */
    public void handleError(int errorType, MusicTrack track, String msg) {

        mIsPlaying = false;
        boolean userDeal = false;
        if (mPlayerEngineListener != null) {
            // If the listener returns true, the engine takes no further action.
            userDeal = mPlayerEngineListener.onTrackError(errorType, track);
        }
        if (!userDeal) {
            // The size is read before adding, so it counts earlier errors only; from the sixth on,
            // the oldest entry is dropped to keep five.
            int errorCount = mErrorTime.size();
            if (errorCount >= 5) {
                mErrorTime.remove();
            }
            mErrorTime.add(System.currentTimeMillis());
            // Errors at 0, 2, 4, 6 and 8 s: up to the fifth, the engine skips if the playlist has
            // more than one track; a sixth at 10 s leaves 2 to 10 s, a span of 8000 ms, so nothing
            // is posted.
            if ((errorCount < 5 && mCurPlayList.size() > 1) || (mErrorTime.getLast() - mErrorTime.getFirst()) > 15000) {// 短时间内如果错误多次，应该是后台出了问题，这里只好停一下
                mUpdateTimeHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        next(true);
                    }
                });
            }
        }
    }

    /**
     * Worker thread that fetches the stream URL and then either prepares the URL directly or
     * downloads it into the cache file while playback reads from that file.
     */
    private class OnLinePlayTask extends Thread {

        private InternalMediaPlayer mMediaPlayer;
        private File mCacheFile;
        /**
         * Content length reported by the connection, compared with mBufferSize to detect a
         * complete download.
         */
        private int mTotalSize;
        /**
         * Bytes written to the cache so far; written by this thread and read by checkPrepare and
         * onCompletion.
         */
        private int mBufferSize;
        /**
         * mBufferSize at the last underrun, set by onCompletion, so checkPrepare measures only
         * what arrived since.
         */
        private int mBreakSize;

        private MusicTrack mTrack;
        private int mType;

        public OnLinePlayTask(InternalMediaPlayer mediaPlayer, MusicTrack track, int type) {
            mMediaPlayer = mediaPlayer;
            mTrack = track;
            mType = type;
        }

        /**
         * With the break at 300000 bytes, this passes once mBufferSize exceeds 402400, or as soon
         * as the whole file is in.
         */
        public boolean checkPrepare() {
            if ((mBufferSize - mBreakSize) > 102400 || (mBufferSize == mTotalSize)) {
                return true;
            }
            return false;
        }

        /**
         * Rebuilds the player on the cache file, which now holds more data; the prepare ends in a
         * seek to the kept mPosition.
         */
        public void prepareAgain() {
            synchronized (mLock) {
                if (!mMediaPlayer.mReleased) {
                    try {
                        // reset returns the player to idle, which setDataSource requires; mState
                        // follows each step.
                        mMediaPlayer.reset();
                        mMediaPlayer.mState = InternalMediaPlayer.STATE_IDLE;
                        mMediaPlayer.setDataSource(mCacheFile.getAbsolutePath());
                        mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                        if (!mMediaPlayer.mReleased && mPlayerEngineListener != null) {
                            mPlayerEngineListener.onTrackPreparing(mTrack);
                        }
                        mMediaPlayer.prepareAsync();
                        mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!mMediaPlayer.mReleased) {
                            handleError(ERROR_DATASOURCE, mTrack, "prepareAgain" + e.toString());
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            // Runs off the main thread; the URL lookup happens here, before the release check.
            String sn = mTrack.getMusicID();
            String url = HttpUtils.getStreamUrl(sn);

            if (!mMediaPlayer.mReleased) {
                // An empty stream URL is reported as ERROR_NETWORK.
                if (TextUtils.isEmpty(url)) {
                    if (!mMediaPlayer.mReleased) {
                        handleError(ERROR_NETWORK, mTrack, "can't get stream url");
                    }
                } else {
                    // ONLINE_ONLY lets MediaPlayer stream the URL itself, so no cache file is
                    // made.
                    if (mType == TYPE_ONLINE_ONLY) {
                        try {
                            mMediaPlayer.setDataSource(url);
                            mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                            if (!mMediaPlayer.mReleased && mPlayerEngineListener != null) {
                                mPlayerEngineListener.onTrackPreparing(mTrack);
                            }
                            mMediaPlayer.prepareAsync();
                            mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (!mMediaPlayer.mReleased) {
                                handleError(ERROR_DATASOURCE, mTrack, "TYPE_ONLINE_ONLY " + e.toString());
                            }
                        }
                    } else {
                        // Creates the cache folder the first time it is needed.
                        File dir = new File(MRadar.SDPath.SDPATH_DORESO_CACHE);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        String cachePath = Utils.getCachePath(sn);
                        mCacheFile = new File(cachePath);

                        InputStream input = null;
                        RandomAccessFile cache = null;

                        boolean prepared = false;

                        Logger.e("url", url + "ssss");
                        try {

                            URL urlParser = new URL(url);
                            URLConnection conn;
                            conn = urlParser.openConnection();

                            // Only the connect is bounded to 5000 ms; the reads have no timeout
                            // set.
                            conn.setConnectTimeout(5000);
                            conn.connect();

                            // Also the denominator of the buffering percent below.
                            int contentLength = conn.getContentLength();
                            mTotalSize = contentLength;

                            byte[] buffer = new byte[2048];

                            input = conn.getInputStream();
                            cache = new RandomAccessFile(mCacheFile, "rw");
                            // Sizes the cache file to the full length up front; data is then
                            // written from offset 0 in order.
                            cache.setLength(contentLength);

                            int len = 0;

                            while ((len = input.read(buffer)) != -1) {
                                // Release is checked before each write, so a replaced player ends
                                // the download within one read.
                                if (!mMediaPlayer.mReleased) {
                                    cache.write(buffer, 0, len);
                                    mBufferSize += len;
                                    // 524288 of 1048576 bytes gives 50; the long multiply avoids
                                    // int overflow for large files.
                                    int percent = (int) (mBufferSize * 100L / contentLength);
                                    // Calls the callback method directly rather than through
                                    // MediaPlayer, on this download thread.
                                    mMediaPlayer.onBufferingUpdate(mMediaPlayer, percent);
                                    // start playing from the cache file once enough data has arrived
                                    if (!prepared && (mBufferSize > 1024 * 200)) {
                                        // With full 2048-byte reads, 100 reads give exactly
                                        // 204800, which is not enough; the 101st read, at 206848,
                                        // triggers the prepare.
                                        prepared = true;
                                        try {
                                            mMediaPlayer.setDataSource(mCacheFile.getAbsolutePath());
                                            mMediaPlayer.mState = InternalMediaPlayer.STATE_INITIALIZED;
                                            if (!mMediaPlayer.mReleased && mPlayerEngineListener != null) {
                                                mPlayerEngineListener.onTrackPreparing(mTrack);
                                            }
                                            mMediaPlayer.prepareAsync();
                                            mMediaPlayer.mState = InternalMediaPlayer.STATE_PREPARING;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (!mMediaPlayer.mReleased) {
                                                handleError(ERROR_DATASOURCE, mTrack, "TYPE_NATIVE_ONLY " + e.toString());
                                            }
                                            // A failed prepare also ends the download.
                                            return;
                                        }
                                    }
                                } else {
                                    // Leaves the loop once released; the finally block still
                                    // closes both streams.
                                    break;
                                }
                            }

                            // Only a loop that ran to end of stream with every byte written marks
                            // the track fully cached.
                            if (mBufferSize == mTotalSize) {
                                mMediaPlayer.mFullyCached = true;
                            }
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            if (!mMediaPlayer.mReleased) {
                                handleError(ERROR_INVALID_URL, mTrack, "");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (!mMediaPlayer.mReleased) {
                                handleError(ERROR_IO, mTrack, "" + e.toString());
                            }
                        } finally {
                            // Closes both the stream and the file on every path, including the
                            // early return.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (cache != null) {
                                try {
                                    cache.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a new player when a change is forced, when none exists, or when the selected track
     * differs by equals; otherwise it resumes the current one.
     */
    public void play(boolean isChangeTrack) {
        synchronized (mLock) {
            if (!mCurPlayList.isEmpty()) {
                mIsPlaying = true;
                // With nothing selected yet, the first track is chosen.
                if (mCurPlayList.getSelectedIndex() == -1) {
                    mCurPlayList.select(0);
                }
                MusicTrack selectedTrack = mCurPlayList.getSelectedTrack();

                if (isChangeTrack || mCurrentMediaPlayer == null
                        || !selectedTrack.equals(mCurrentMediaPlayer.mTrack)) {// 如果切换歌曲，或者第一首
                    if (mCurrentMediaPlayer != null) {
                        // The old player is released before the listener hears of the new track,
                        // so its late callbacks are ignored.
                        mCurrentMediaPlayer.doRelease();
                        mCurrentMediaPlayer = null;
                    }

                    if (mPlayerEngineListener != null) {
                        mPlayerEngineListener.onTrackStart(selectedTrack);
                    }

                    mCurrentMediaPlayer = new InternalMediaPlayer(selectedTrack);
                    mCurrentMediaPlayer.doPlay();
                } else {// 如果是正在播放的歌曲
                    if (mPlayerEngineListener != null) {
                        mPlayerEngineListener.onTrackResume(selectedTrack);
                    }
                    mCurrentMediaPlayer.doPlay();
                }
            }
        }
    }

    /**
     * Only notifies the listener when a player exists.
     */
    public void pause() {
        synchronized (mLock) {
            if (mCurrentMediaPlayer != null) {
                mIsPlaying = false;
                mCurrentMediaPlayer.doPause();
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackPause(mCurrentMediaPlayer.mTrack);
                }
            }
        }
    }

    /**
     * Stops, releases and drops the player, so the next play() builds a new one from the start.
     */
    public void stop() {
        synchronized (mLock) {
            if (mCurrentMediaPlayer != null) {
                mIsPlaying = false;
                mCurrentMediaPlayer.doStop();
                mCurrentMediaPlayer.doRelease();
                mCurrentMediaPlayer = null;
                if (mPlayerEngineListener != null) {
                    // Reports the playlist's selected track, read after the player is gone.
                    mPlayerEngineListener.onTrackStop(getPlaylist().getSelectedTrack());
                }
            }
        }
    }

    /**
     * REPEAT_CURRENT moves back only when forced, otherwise it restarts the current track;
     * play(true) always rebuilds the player.
     */
    public void prev(boolean forcePrev) {
        if (!mCurPlayList.isEmpty()) {

            switch (mCurRepeatMode) {
                case REPEAT_ALL:
                    mCurPlayList.prev();
                    break;
                case REPEAT_CURRENT:
                    if (forcePrev) {
                        mCurPlayList.prev();
                    }
                    break;
                case REPEAT_RANDOM:
                    mCurPlayList.random();
                    break;
            }
            play(true);
        }
    }

    /**
     * forcePlay is true when called from handleError and false after a normal completion, so
     * REPEAT_CURRENT replays on completion but moves on after an error.
     */
    public void next(boolean forcePlay) {
        if (!mCurPlayList.isEmpty()) {
            switch (mCurRepeatMode) {
                case REPEAT_ALL:
                    mCurPlayList.next();
                    break;
                case REPEAT_RANDOM:
                    mCurPlayList.random();
                    break;
                case REPEAT_CURRENT:
                    if (forcePlay) {

                        mCurPlayList.next();
                    }
                    break;
            }

            play(true);
        }
    }

    public void setPlayerEngineListener(PlayerEngineListener playerEngineListener) {
        mPlayerEngineListener = playerEngineListener;
    }

    public void setRepeatMode(int mode) {
        mCurRepeatMode = mode;
    }

    public int getRepeatMode() {
        return mCurRepeatMode;
    }

    /**
     * Only changes the selection; the next play() notices the different track and switches.
     */
    public boolean select(int index) {
        if (!mCurPlayList.isEmpty()) {
            return mCurPlayList.select(index);
        }
        return false;
    }

    /**
     * Narrowed to int ms for MediaPlayer; ignored while a seek is pending or before prepare.
     */
    public void seekTo(long position) {
        synchronized (mLock) {
            if (mCurrentMediaPlayer != null) {
                mCurrentMediaPlayer.doSeekTo((int) position);
            }
        }
    }

    /**
     * Prefers the track's own duration when positive, because the player reports 0 until prepared.
     */
    public long getDuration() {
        long duration = 0;
        if (mCurrentMediaPlayer != null) {
            if (mCurPlayList.getSelectedTrack() != null &&
                    mCurPlayList.getSelectedTrack().getDuration() > 0) {
                duration = mCurPlayList.getSelectedTrack().getDuration();
            } else {
                duration = mCurrentMediaPlayer.doGetDuration();
            }
        }
        return (duration);
    }

    public long getPosition() {
        if (mCurrentMediaPlayer == null) {
            return 0;
        } else {
            return mCurrentMediaPlayer.doGetPosition();
        }
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * An empty music path is filled from Utils.getLocalPath and written back to the track; a path
     * still empty means online play, cached or not according to mDoDownloadWhilePlay.
     */
    private int getPlayTrackType(MusicTrack track) {
        String musicPath;

        if (TextUtils.isEmpty((track.getMusicPath()))) {
            musicPath = Utils.getLocalPath(track);
            track.setMusicPath(musicPath);
        }
        musicPath = track.getMusicPath();

        if (TextUtils.isEmpty(musicPath)) {
            if (mDoDownloadWhilePlay) {
                return TYPE_ONLINE_CACHE;
            } else {
                return TYPE_ONLINE_ONLY;
            }
        } else {
            return TYPE_NATIVE;
        }
    }

    public boolean isPreparing() {
        return false;
    }

    /**
     * Bound to the creating thread's Looper; it runs the progress task and the posted next()
     * calls.
     */
    private Handler mUpdateTimeHandler = new Handler();
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            // The task reposts itself every 200 ms while a player exists, and reports progress
            // only while isPlaying() is true. It is removed on completion and when a prepare ends
            // paused, and posted again when playback starts.
            if (mCurrentMediaPlayer != null) {
                if (mPlayerEngineListener != null && isPlaying()) {
                    int currentPlayingTime = mCurrentMediaPlayer.doGetPosition();
                    mPlayerEngineListener.onTrackProgress(currentPlayingTime);
                }
                // The loop ends on its own once mCurrentMediaPlayer is null, such as after stop().
                mUpdateTimeHandler.postDelayed(this, 200);
            }
        }

    };

    /**
     * Always rebuilds the player, even for the same track, so the prepare starts at the given
     * position.
     */
    public void playFromPosition(int position) {
        synchronized (mLock) {
            if (!mCurPlayList.isEmpty()) {
                mIsPlaying = true;
                if (mCurPlayList.getSelectedIndex() == -1) {
                    mCurPlayList.select(0);
                }
                MusicTrack selectedTrack = mCurPlayList.getSelectedTrack();

                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.doRelease();
                    mCurrentMediaPlayer = null;
                }

                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackStart(selectedTrack);
                }

                mCurrentMediaPlayer = new InternalMediaPlayer(selectedTrack);
                // Must be set before doPlay, because onPrepared seeks to mPosition.
                mCurrentMediaPlayer.mPosition = position;
                mCurrentMediaPlayer.doPlay();
            }
        }
    }

}
