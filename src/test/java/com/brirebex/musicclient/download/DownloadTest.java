/*
 * Runs one song download from DownloadManager.download through DownloadService, with an observer
 * that records every callback in order. The started-service queue is cleared first, so the next
 * start is the download's. That command is then run by hand against a service built with
 * Robolectric. After waiting for an end or exception event, the test checks four things. The
 * events must go waiting, start, at least two progress strings ending at 100%, then end. The
 * finished file must be the catalog clip plus its header, with no partial file left. The saved
 * entry and the new local track must agree on the md5 and the path.
 */
package com.brirebex.musicclient.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A song download as the More sheet starts it: DownloadManager, DownloadService and its job
 * against the backend stand-in, which serves the catalog's tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
	@Test
	public void aDownloadReportsItsProgressAndEndsAsASavedLocalTrack() throws Exception {
		// Only the md5 and the three name fields are set; the service is expected to fetch the
		// rest from the server by md5.
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5("556ad2208c401a0a606493a19ab55954");
		track.setName("Copper Road");
		track.setArtist("Elias Fenn");
		track.setAlbum("Dust and Rails");
		// seen holds the event names in arrival order, and a progress event adds the entry's
		// progress string instead of a name.
		final List<String> seen = new ArrayList<String>();
		DownloadManager manager = DownloadManager.getInstance(app);
		manager.registerDownloadObserver(new DownloadObserver() {
			public void onDownloadWaiting(OrmDownloadEntry entry) {
				seen.add("waiting");
			}

			public void onDownloadStart(OrmDownloadEntry entry) {
				seen.add("start");
			}

			public void onDownloadProgress(OrmDownloadEntry entry) {
				seen.add(entry.getProgressString());
			}

			public void onDownloadEnd(OrmDownloadEntry entry) {
				seen.add("end");
			}

			public void onDownloadPause(OrmDownloadEntry entry) {
				seen.add("pause");
			}

			public void onDownloadRemove(OrmDownloadEntry entry) {
				seen.add("remove");
			}

			public void onDownloadException(OrmDownloadEntry entry) {
				seen.add("exception");
			}
		});

		// the app's start bound the player
		shadowOf(app).clearStartedServices();
		manager.download(app, track);
		// The entry is queued as downloading before the service has run.
		assertEquals(1, manager.getDownloadingEntrys().size());
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_ADD_TO_DOWNLOAD, intent.getAction());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		// Waiting stops on either closing event, and the assertions below then tell a failure from
		// a success.
		waitFor(() -> seen.contains("end") || seen.contains("exception"));

		assertEquals("waiting", seen.get(0));
		assertEquals("start", seen.get(1));
		assertEquals("end", seen.get(seen.size() - 1));
		// Everything between start and end is progress, for example waiting, start, 50%, 100%, end
		// leaves 50% and 100%.
		List<String> progress = seen.subList(2, seen.size() - 1);
		assertTrue(progress.toString(), progress.size() >= 2 && progress.get(progress.size() - 1).equals("100%"));

		assertTrue(manager.getDownloadingEntrys().isEmpty());
		OrmDownloadEntry entry = manager.getDownloadedEntrys().get(0);
		assertEquals(track.getMd5(), entry.getMd5());
		File file = new File(DownloadManager.getDownloadedPath(entry));
		// the catalog clip as a WAV file: a 44-byte header and the PCM
		assertEquals(new File("stubs/catalog/copper_road.pcm").length() + 44, file.length());
		// The file under the downloading path must be gone once the download ends.
		assertFalse(new File(DownloadManager.getDownloadingPath(entry)).exists());

		DownloadEntryHelper downloads = DownloadEntryHelper.getHelper(app);
		OrmDownloadEntry saved = downloads.getDaoDownloadEntry().queryForId(track.getMd5());
		downloads.close();
		// The stored row holds download state 1 and a final progress of 100%.
		assertEquals(1, saved.getDownloadState());
		assertEquals("100%", saved.getProgressString());
		PlaylistHelper playlists = PlaylistHelper.getHelper(app);
		List<OrmLocal> locals = playlists.getDao_local().queryForEq("md5", track.getMd5());
		playlists.close();
		assertEquals(1, locals.size());
		// The local track must point at the same file DownloadManager reports as downloaded.
		assertEquals(file.getPath(), locals.get(0).getMusic_path());
	}
}
