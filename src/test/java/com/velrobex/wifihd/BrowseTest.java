/*
 * Exercises the file browser and the movie, music and document tabs against files written into the
 * box's folder just before launch. Each test waits for lists filled in the background, then checks
 * their order, moves through folders and opens entries. It also checks the dialogs and viewer
 * intents that follow. A last test checks the comparator and the extension checks in Utils
 * directly, without the box.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends BoxTestBase
{
	/**
	 * Collects the full FilePathName of each row, with folders included, unlike the short names
	 * that row() matches.
	 */
	private static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((FileData) list.getAdapter().getItem(i)).FilePathName);
		return names;
	}

	private ListView browserList(WiFi_HDActivity main)
	{
		final ListView list = ((ListActivity) main.getCurrentActivity()).getListView();
		// The list fills asynchronously after launch, so an empty adapter means the box has not
		// answered yet.
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void browserWalksFoldersRefreshesAndAsksToExitAtTheTop() throws Exception
	{
		file("b.txt", new byte[10]);
		file("Music/a.mp3", new byte[2048]);
		file("Zeta/x.pdf", new byte[1]);
		WiFi_HDActivity main = launch();
		ListView list = browserList(main);
		// Folders come first and keep their trailing slash: "Music/" and "Zeta/" precede the file
		// "b.txt".
		assertEquals(Arrays.asList("Music/", "Zeta/", "b.txt"), names(list));

		tap(list, row(list, "Music"));
		// Inside a folder, entries carry their path from the root, so a.mp3 appears as
		// "Music/a.mp3".
		waitFor(() -> names(list).equals(Collections.singletonList("Music/a.mp3")));
		assertTrue(main.findViewById(R.id.btn_back).isShown());

		// c.mp3 is written after the folder was listed, so a count of 2 shows that the refresh
		// asked the box again.
		file("Music/c.mp3", new byte[1]);
		main.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> names(list).size() == 2);

		main.findViewById(R.id.btn_back).performClick();
		waitFor(() -> names(list).size() == 3);
		// Back pressed at the top level asks before leaving the app.
		main.getCurrentActivity().onBackPressed();
		assertEquals("Are you sure you want to exit?", dialogMessage());
	}

	@Test
	public void openingADocumentAsksThenDownloadsAndHandsItToTheViewer() throws Exception
	{
		file("report.pdf", "%PDF".getBytes());
		// 31000 KiB, that is 31,744,000 bytes, which is large enough for the app to warn after the
		// first confirmation.
		file("big.zip", new byte[31000 * 1024]);
		WiFi_HDActivity main = launch();
		ListView list = browserList(main);

		tap(list, row(list, "big.zip"));
		clickYes();
		// The dialog that follows the first "yes" is the size warning, not the download itself.
		assertTrue(dialogMessage().startsWith("This file is big."));

		tap(list, row(list, "report.pdf"));
		assertTrue(dialogMessage().contains("report.pdf"));
		clickYes();
		File downloaded = new File(Utils.getWorkingDownloadDirString(), "report.pdf");
		Activity browser = main.getCurrentActivity();
		// The download runs off the main thread, so the test waits until the browser has started
		// the viewer.
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The viewer receives the local copy in the working download folder, not the box URL.
		assertEquals(downloaded.getPath(), view.getData().getPath());
		assertArrayEquals("%PDF".getBytes(), java.nio.file.Files.readAllBytes(downloaded.toPath()));
	}

	@Test
	public void mediaTabsListTheirKindFromEveryFolderAndOpenARow() throws Exception
	{
		file("a/clip.MP4", new byte[1]);
		file("b/c/film.avi", new byte[1]);
		file("a/song.mp3", new byte[1]);
		file("notes.txt", new byte[3]);
		file("pic.jpg", new byte[1]);
		WiFi_HDActivity main = launch();

		ListView movies = ((ListActivity) switchTab(main, 2)).getListView();
		waitFor(() -> names(movies).size() == 2);
		// Videos from any depth are gathered, and the upper-case ".MP4" counts; clip.MP4 precedes
		// film.avi.
		assertEquals(Arrays.asList("a/clip.MP4", "b/c/film.avi"), names(movies));
		tap(movies, 1);
		Intent play = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
		assertEquals(MyVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(1, play.getIntExtra("position", -1));
		// Tapping a movie also sets the shared current list in Utils, so index 1 resolves to the
		// same film the player was given.
		assertEquals("b/c/film.avi", Utils.getCurrentFilePathNameByIndex(1));

		ListView music = ((ListActivity) switchTab(main, 3)).getListView();
		waitFor(() -> names(music).equals(Collections.singletonList("a/song.mp3")));

		Activity doc = switchTab(main, 4);
		ListView docs = ((ListActivity) doc).getListView();
		waitFor(() -> names(docs).equals(Collections.singletonList("notes.txt")));
		tap(docs, 0);
		waitFor(() -> shadowOf(doc).peekNextStartedActivity() != null);
		assertEquals("text/plain", shadowOf(doc).getNextStartedActivity().getType());
	}

	@Test
	public void foldersSortFirstAndKindsReadNamesInEitherCase()
	{
		List<FileData> list = new ArrayList<FileData>();
		for (String name : new String[] {"b.txt", "Zoo/", "A.txt", "apple/"}) {
			FileData data = new FileData();
			data.FilePathName = name;
			data.FileType = name.endsWith("/") ? 5 : 1;
			list.add(data);
		}
		Collections.sort(list, new FileDataComparator());
		// Folders, type 5, sort first, and names within each group compare without case: plain
		// character order would place "Zoo/" before "apple/" and "A.txt" before "b.txt" only by
		// accident.
		assertEquals("apple/ Zoo/ A.txt b.txt", list.get(0).FilePathName + " " + list.get(1).FilePathName + " "
			+ list.get(2).FilePathName + " " + list.get(3).FilePathName);

		assertTrue(Utils.isAudio("Song.MP3", true) && Utils.isVideo("CLIP.mp4", false) && Utils.isImage("x.JPeG", true));
		// Only a final dot and extension count: "mp3.txt", "film.mp4.part" and a bare "jpg" are
		// all rejected.
		assertFalse(Utils.isAudio("mp3.txt", true) || Utils.isVideo("film.mp4.part", false) || Utils.isImage("jpg", true));
	}
}
