package com.brirebex.musicclient.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DoresoManager with the stand-in recognition library (target/native) and its catalog
 * (stubs/catalog): the microphone is ShadowAudioRecord, fed a catalog clip or silence.
 */
@RunWith(RobolectricTestRunner.class)
public class DoresoManagerTest {
	private static final int SILENCE = 3001;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private final DoresoListener listener = new DoresoListener() {
		public void onError(int code, String msg) {
			events.add("error " + code);
		}

		public void onRecordEnd() {
			events.add("end");
		}

		public void onVolumeChanged(double volume) {
		}

		public void onFinish(DoresoMusicTrack[] result, String jsonString) {
			StringBuilder sb = new StringBuilder("finish");
			for (DoresoMusicTrack t : result) {
				sb.append(' ').append(t.getMd5()).append(' ').append(t.getName());
			}
			events.add(sb.toString());
		}
	};

	@After
	public void drain() throws Exception {
		DoresoThreadPoll.getInstance().getThreadPool().submit(new Runnable() {
			public void run() {
			}
		}).get(20, TimeUnit.SECONDS);
	}

	@Test
	public void recognizesCatalogClipFromMicrophoneAndSavesWhatItHeard() throws Exception {
		byte[] audio = withSilence(clip());
		hear(audio);
		File save = new File(tmp.getRoot(), "rec/heard.pcm");
		DoresoManager manager = manager(10000);
		manager.start(save);

		assertEquals("end", next());
		assertEquals("finish 556ad2208c401a0a606493a19ab55954 Copper Road", next());
		drain();
		byte[] saved = Files.readAllBytes(save.toPath());
		assertArrayEquals(Arrays.copyOf(audio, saved.length), saved);
	}

	@Test
	public void stopWithoutCatalogClipReportsNoSong() throws Exception {
		hear(new byte[0]);
		DoresoManager manager = manager(0);
		manager.start(null);
		Thread.sleep(300);
		manager.stop();

		assertEquals("end", next());
		assertEquals("error 4012", next());
	}

	@Test
	public void cancelReportsNothing() throws Exception {
		hear(new byte[0]);
		DoresoManager manager = manager(0);
		manager.start(null);
		Thread.sleep(300);
		manager.cancel();
		drain();

		assertNull(events.poll());
	}

	@Test
	public void recordsOnlyThenRecognizesTheFile() throws Exception {
		byte[] audio = withSilence(clip());
		hear(audio);
		File file = new File(tmp.getRoot(), "later.pcm");
		DoresoManager manager = manager(2000);
		manager.startRecord(file);

		assertEquals("end", next());
		byte[] recorded = Files.readAllBytes(file.toPath());
		assertTrue(recorded.length >= 32000);
		assertArrayEquals(Arrays.copyOf(audio, recorded.length), recorded);

		manager.flush();
		manager.setDuration(0);
		manager.startRecognize(file);
		assertEquals("end", next());
		assertEquals("finish 556ad2208c401a0a606493a19ab55954 Copper Road", next());

		File silent = tmp.newFile("silent.pcm");
		Files.write(silent.toPath(), new byte[16000]);
		manager.flush();
		manager.startRecognize(silent);
		assertEquals("end", next());
		assertEquals("error 4012", next());
	}

	private DoresoManager manager(long duration) {
		DoresoManager manager = new DoresoManager(RuntimeEnvironment.getApplication(), "test-key");
		manager.setListener(listener);
		manager.setDuration(duration);
		return manager;
	}

	private String next() throws InterruptedException {
		return events.poll(20, TimeUnit.SECONDS);
	}

	private static byte[] clip() throws Exception {
		return Files.readAllBytes(Paths.get("stubs/catalog/copper_road.pcm"));
	}

	/** The clip after an odd number of silent bytes, so it is not aligned with what is read. */
	private static byte[] withSilence(byte[] clip) {
		byte[] audio = new byte[SILENCE + clip.length];
		System.arraycopy(clip, 0, audio, SILENCE, clip.length);
		return audio;
	}

	/** The microphone gives the audio, then silence; a chunk every few milliseconds. */
	private static void hear(final byte[] audio) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int pos;

			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(data, offset, offset + size, (byte) 0);
				int n = Math.max(0, Math.min(size, audio.length - pos));
				System.arraycopy(audio, pos, data, offset, n);
				pos += n;
				return size;
			}
		});
	}
}
