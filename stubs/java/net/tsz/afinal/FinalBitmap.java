/*
 * Stand-in for the afinal library's FinalBitmap image loader (not the real library): loads a URL off
 * the UI thread, decodes it and sets it on the view on the UI thread, keeping it in a memory cache.
 * With the system property mradar.server set, that value replaces the scheme and host of the URL.
 * A null/empty URL or a failed load leaves the view as it was.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class FinalBitmap {
	private final Handler handler;
	private final ExecutorService loader = Executors.newFixedThreadPool(2);
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/** The last URL asked for each view: a late answer for an older URL of a reused view is dropped. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	private FinalBitmap(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap(context);
	}

	public Bitmap getBitmapFromCache(String url) {
		return url == null ? null : cache.get(url);
	}

	public void display(final ImageView view, final String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		wanted.put(view, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = load(url);
				if (bm == null) {
					return;
				}
				cache.put(url, bm);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(wanted.get(view))) {
							view.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		String server = System.getProperty("mradar.server");
		if (server != null && server.length() > 0) {
			url = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(server));
		}
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
