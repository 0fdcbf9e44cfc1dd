/*
 * Loads local songs' album art from the media store on a single worker thread and hands results
 * back to the handler's thread. Each view's latest request is kept in a map; a result is only
 * applied when the view's request is still that same array, so late answers for a reused view are
 * dropped. stop shuts the worker down and blocks results; resume starts a fresh worker and reloads
 * every request still in the map.
 */
package com.brirebex.musicclient.dirimage;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the album art of local songs from the media store off the UI thread. A view shows the
 * default image until its art arrives, and keeps it when the song has none. stop ends the loading
 * thread; resume starts it again and loads what was still waiting.
 */
public class AlbumPhotoLoader {
	private static final Uri ALBUM_ART_URI = Uri
			.parse("content://media/external/audio/albumart");
	private static final Uri SONG_URI = Uri
			.parse("content://media/external/audio/media");

	private Context mContext;
	/**
	 * Shown at once by loadPhoto and left in place when neither lookup finds art.
	 */
	private int mDefaultRes;
	private boolean mStopped;
	/**
	 * Bound to the thread that creates the loader; results are applied there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One thread, so loads run one at a time in submission order.
	 */
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	/**
	 * The latest request of each view; a result for an older request of the view is dropped.
	 */
	private HashMap<ImageView, long[]> mRequests = new HashMap<ImageView, long[]>();

	public AlbumPhotoLoader(Context context, int defaultRes) {
		// The application context is kept, so the loader does not hold on to the caller.
		mContext = context.getApplicationContext();
		mDefaultRes = defaultRes;
	}

	public void loadPhoto(ImageView view, long songId, long albumId) {
		// A new array per call makes each request distinct by identity, even when the same ids are
		// asked for again.
		long[] request = { songId, albumId };
		mRequests.put(view, request);
		view.setImageResource(mDefaultRes);
		// While stopped the request is only stored; resume loads it later.
		if (!mStopped) {
			load(view, request);
		}
	}

	public void resume() {
		if (mStopped) {
			mStopped = false;
			// A shut-down executor cannot take new tasks, so resume needs a new one.
			mExecutor = Executors.newSingleThreadExecutor();
			for (Map.Entry<ImageView, long[]> entry : mRequests.entrySet()) {
				load(entry.getKey(), entry.getValue());
			}
		}
	}

	public void stop() {
		mStopped = true;
		// Interrupts the running load and drops queued ones; their requests stay in the map for
		// resume.
		mExecutor.shutdownNow();
	}

	private void load(final ImageView view, final long[] request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The album's art first, then the art the song file carries.
				Bitmap bitmap = decode(ContentUris.withAppendedId(ALBUM_ART_URI, request[1]));
				// A null album-art result falls back to the art embedded in the song's own entry.
				if (bitmap == null) {
					bitmap = decode(SONG_URI.buildUpon().appendPath(String.valueOf(request[0]))
							.appendPath("albumart").build());
				}
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Identity, not value, comparison: if the view was given a new request
						// meanwhile, this result is discarded and the map entry kept for the newer
						// load.
						if (!mStopped && mRequests.get(view) == request) {
							mRequests.remove(view);
							// A null result keeps the default image already shown.
							if (result != null) {
								view.setImageBitmap(result);
							}
						}
					}
				});
			}
		});
	}

	private Bitmap decode(Uri uri) {
		InputStream in = null;
		try {
			in = mContext.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed whether decoding succeeded or not.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
