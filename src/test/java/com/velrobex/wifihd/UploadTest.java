/*
 * Drives the upload screen end to end, with uploaded files landing under disk. openUpload reaches
 * UploadFileActivity from a tab. A source comes either from a gallery reply or from
 * LocalFileBrowserActivity, and a target from RemoteFolderBrowserActivity. confirmAndWaitForTheEnd
 * then sends the file, and the test compares the bytes under disk. The chosen box folder is shared
 * through Utils, so tests set it before uploading. Tab indexes follow the launcher's order: 1 is
 * photos, 2 movies and 4 documents.
 */
package com.velrobex.wifihd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends BoxTestBase
{
	/**
	 * The started intent is read from the tab's shadow, not main's, because the tab is the
	 * activity that starts the upload screen when the button is clicked.
	 */
	private ActivityController<UploadFileActivity> openUpload(int tab)
	{
		WiFi_HDActivity main = launch();
		Activity tabActivity = switchTab(main, tab);
		main.findViewById(R.id.btn_upload).performClick();
		return Robolectric.buildActivity(UploadFileActivity.class, shadowOf(tabActivity).getNextStartedActivity()).setup();
	}

	/**
	 * Text of the source field, which holds the chosen file as the upload screen shows it.
	 */
	private static String fromField(Activity upload)
	{
		return ((TextView) upload.findViewById(R.id.txt_upload_file_from)).getText().toString();
	}

	/** The gallery answers with the picture's Uri, as the host returns it. */
	private static void pickFromGallery(UploadFileActivity upload, Uri picture)
	{
		upload.findViewById(R.id.btn_upload_file_from).performClick();
		// The click must start an activity for a result; receiveResult then delivers the reply to
		// the upload screen for that same request intent.
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** A gallery whose picture is gone: its query has the columns and no row. */
	public static class EmptyGallery extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		/**
		 * A MatrixCursor built from the requested projection with no rows, so a lookup of the
		 * picture's path finds nothing.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * OK asks for confirmation and clickYes from the base answers it. The wait ends on either
	 * final message, so a failed upload shows up as a mismatch in the assertion below.
	 */
	private void confirmAndWaitForTheEnd(Activity upload)
	{
		upload.findViewById(R.id.btn_ok).performClick();
		clickYes();
		waitFor(() -> "Upload finished.".equals(dialogMessage()) || "Upload failed.".equals(dialogMessage()));
		assertEquals("Upload finished.", dialogMessage());
	}

	@Test
	public void docUploadWalksTheLocalFilesAndTheBoxFolders() throws Exception
	{
		// Docs becomes the only folder at the box's root, with a subfolder of its own.
		Files.createDirectories(disk.resolve("Docs/Old"));
		Path local = Files.createTempDirectory("phone").resolve("report.pdf");
		// 71,680 bytes with one set to 7, so a file of the right length but wrong content still
		// fails the comparison.
		byte[] content = new byte[70 * 1024];
		content[1234] = 7;
		Files.write(local, content);
		ActivityController<UploadFileActivity> controller = openUpload(4);
		UploadFileActivity upload = controller.get();
		assertEquals("Document file", ((TextView) upload.findViewById(R.id.label_upload_file_from)).getText().toString());

		upload.findViewById(R.id.btn_upload_file_from).performClick();
		Intent pick = shadowOf(upload).getNextStartedActivityForResult().intent;
		LocalFileBrowserActivity browser = Robolectric.buildActivity(LocalFileBrowserActivity.class, pick).setup().get();
		// Taps one row per name element from the root down, for example tmp, then phone1, then
		// report.pdf for /tmp/phone1/report.pdf.
		for (Path part : local.getRoot().relativize(local))
			tap(browser.getListView(), row(browser.getListView(), part.toString()));
		browser.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// The field shows the path without its first character, so /tmp/phone1/report.pdf appears
		// as tmp/phone1/report.pdf.
		assertEquals(local.toString().substring(1), fromField(upload));

		upload.findViewById(R.id.btn_upload_file_to).performClick();
		// The remote browser is started without asking for a result, unlike the local one.
		RemoteFolderBrowserActivity remote = Robolectric.buildActivity(RemoteFolderBrowserActivity.class,
			shadowOf(upload).getNextStartedActivity()).setup().get();
		ListView folders = remote.getListView();
		// The listing fills in asynchronously; its single row is the Docs folder made above.
		waitFor(() -> folders.getAdapter().getCount() == 1);
		tap(folders, 0);
		remote.findViewById(R.id.btn_ok).performClick();
		// Pausing and resuming the upload screen makes it show the folder just chosen.
		controller.pause().resume();
		assertEquals("/Docs/", ((TextView) upload.findViewById(R.id.txt_upload_file_to)).getText().toString());

		confirmAndWaitForTheEnd(upload);
		// The file keeps its local name inside the chosen box folder.
		assertArrayEquals(content, Files.readAllBytes(disk.resolve("Docs/report.pdf")));
	}

	@Test
	public void photoUploadTakesTheGallerysFile() throws Exception
	{
		// An empty shared target means the box's root.
		Utils.setSelectRemoteTargetPath("");
		Path local = Files.createTempDirectory("gallery").resolve("shot.jpg");
		Files.write(local, new byte[] {1, 2, 3});
		UploadFileActivity upload = openUpload(1).get();
		pickFromGallery(upload, Uri.fromFile(local.toFile()));
		// For a file Uri only the file name is shown, not the whole path.
		assertEquals("shot.jpg", fromField(upload));

		confirmAndWaitForTheEnd(upload);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(disk.resolve("shot.jpg")));
	}

	@Test
	public void uploadNeedsAFileAndRoomOnTheBox() throws Exception
	{
		UploadFileActivity upload = openUpload(2).get();
		// Registered under the authority gallery, so the content Uri below resolves to a query
		// with no row and no file gets chosen.
		Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
		pickFromGallery(upload, Uri.parse("content://gallery/images/7"));
		upload.findViewById(R.id.btn_ok).performClick();
		assertEquals("Please choose a file to upload.", dialogMessage());

		File big = Files.createTempDirectory("phone").resolve("huge.mp4").toFile();
		try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
			// setLength on a new file makes it that long without writing data. The length is the
			// disk's usable space minus 4000 KiB (4,096,000 bytes), and the app is still expected
			// to refuse it.
			sparse.setLength(Files.getFileStore(disk).getUsableSpace() - 4000 * 1024L);
		}
		pickFromGallery(upload, Uri.fromFile(big));
		upload.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialogMessage().startsWith("Not enough free space on the storage."));
		// A refused upload must leave no file, not even a partial one, on the box.
		assertFalse(Files.exists(disk.resolve("huge.mp4")));
		// Removes the large temporary file.
		big.delete();
	}

	@Test
	public void remoteBrowserKeepsTheTopFolderWhenLeftFromThere()
	{
		// Starts as if the Docs folder had been entered.
		Utils.setSelectRemoteTargetPath("Docs/");
		RemoteFolderBrowserActivity remote = Robolectric.buildActivity(RemoteFolderBrowserActivity.class).setup().get();
		remote.onBackPressed();
		assertEquals("Keep the top folder and leave the folder selection?", dialogMessage());
		clickYes();
		// Answering yes empties the shared path, which is the root, and the browser closes.
		assertEquals("", Utils.getSelectRemoteTargetPath());
		assertTrue(remote.isFinishing());
	}
}
