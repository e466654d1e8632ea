/*
 * Drives the local file browser from the File button on, writing real files under sdcard first and
 * then tapping rows, menus and pickers, and checking both the rows shown and what ends up on disk.
 * Each test creates its files before opening the browser, so the first listing already holds them.
 * Copy, zip, save, unzip and info report their results some time after the tap, so those steps
 * poll with waitFor instead of asserting at once. The private helpers read row labels, tap a
 * picker's rows and its OK, press Back on a dialog and write PNG images.
 */
package torsalor.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import torsalor.file.FileManager;
import torsalor.file.TextViewer;
import torsalor.up.standard.UpDialog;
import torsalor.up.standard.UpLineLayout;
import torsalor.up.standard.UpListLayout;

/**
 * The local file jobs, from the File button on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileManagerTest extends AppTestCase {

	/**
	 * Writes a real PNG of the given pixel size, so image code has true bounds to read; PNG is
	 * lossless, so the quality of 100 has no effect.
	 */
	private static void png(File f, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Labels of the rows in the list inside the dialog's frame, in shown order, which the ordering
	 * asserts compare as whole lists.
	 */
	private static List<String> names(UpDialog dialog) {
		return rows(list(dialog.frame));
	}

	/** Taps the rows of the picker on top, then its OK. */
	private static void pick(String... rows) {
		// Looked up once before any tap, so every row and the OK are searched in that same picker
		// even if a tap changes what is on top.
		final View picker = screen();
		for (String row : rows) tap(text(list(picker), row));
		tap(text(picker, "OK"));
	}

	private static void back(UpDialog dialog) {
		// The event is null, so the dialog has only the key code to act on; the idle lets the
		// close or step back settle before the next lookup.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle(100);
	}

	@Test
	public void browseSortsAndMakesFolders() throws Exception {
		// Sizes of 9 and 1 bytes make size order differ from name order: by name a.txt comes
		// before b.txt, by size b.txt (1) comes before a.txt (9).
		write(new File(sdcard, "a.txt"), "123456789");
		write(new File(sdcard, "b.txt"), "1");
		write(new File(sdcard, "dir/inner.txt"), "x");
		png(new File(sdcard, "pic.png"), 30, 15);
		final FileManager files = openFiles();
		// Folders come before files, with .. always first, and files are sorted by name until an
		// order is picked.
		assertEquals(Arrays.asList("..", "dir", "a.txt", "b.txt", "pic.png"), names(files));
		final ViewGroup list = list(files.frame);
		// Row 4 is pic.png, whose icon is a thumbnail as wide as the 30-pixel image rather than a
		// fixed type icon.
		assertEquals(30, ((ImageView) field(list.getChildAt(4), "icon")).getDrawable().getIntrinsicWidth());
		// Row 2 is a.txt, which gets the text-file drawable.
		assertEquals(R.drawable.file_txt, shadowOf(((ImageView) field(list.getChildAt(2), "icon")).getDrawable()).getCreatedFromResId());
		// The a.txt row shows its size, 9, in exactly one text.
		assertEquals(1, texts(list.getChildAt(2), "9").size());

		menu(files, "Order");
		tap(text(files.frame, "By size"));
		// Sorting by size moves only the files; .. and dir stay on top.
		assertEquals(Arrays.asList("..", "dir", "b.txt", "a.txt", "pic.png"), names(files));
		tap(text(list, "dir"));
		assertEquals(Arrays.asList("..", "inner.txt"), names(files));
		assertEquals(1, texts(files.frame.header, "file://" + sdcard.getPath() + "/dir").size());
		tap(text(list, ".."));
		assertTrue(names(files).contains("pic.png"));

		menu(files, "New folder");
		confirm(files.frame, "made");
		assertTrue(new File(sdcard, "made").isDirectory());
		assertTrue(names(files).contains("made"));
		menu(files, "New folder");
		// A second folder with the same name is refused with the exists message instead of being
		// made.
		confirm(files.frame, "made");
		assertEquals(string(R.string.msg_createfolder_exists), message(files.frame));
		// Back closes that message so the menu can be reached again.
		back(files);
		menu(files, "New folder");
		confirm(files.frame, "no#1");
		assertTrue(new File(sdcard, "no#1").isDirectory());
	}

	@Test
	public void openTextOtherTypesAndUnzipIntoDotDir() throws Exception {
		// The upper-case extension must still be treated as text.
		write(new File(sdcard, "README.TXT"), "plain text");
		write(new File(sdcard, "doc.pdf"), "%PDF");
		write(new File(sdcard, "data.xyz"), "?");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sdcard, "arc.zip")))) {
			zip.putNextEntry(new ZipEntry("x/hello.txt"));
			zip.write("hi".getBytes());
			zip.closeEntry();
		}
		// Registering a resolver for exactly this view intent lets doc.pdf open; data.xyz has none
		// and so falls to the can't-open toast.
		final Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://" + sdcard.getPath() + "/doc.pdf"), "application/pdf");
		start();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pdf, new ResolveInfo());
		// The activity is started first so its package manager takes the resolve info before the
		// File button is tapped.
		tap(text(activity.layout.footer, "File"));
		final FileManager files = (FileManager) latestDialog();

		tap(text(list(files.frame), "README.TXT"));
		assertTrue(latestDialog() instanceof TextViewer);
		assertEquals(1, texts(screen(), "plain text").size());
		// Closes the text viewer to get back to the browser.
		back((UpDialog) latestDialog());

		tap(text(list(files.frame), "doc.pdf"));
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", started.getType());
		tap(text(list(files.frame), "data.xyz"));
		assertEquals(string(R.string.msg_cant_open), ShadowToast.getTextOfLatestToast());

		tap(text(list(files.frame), "arc.zip"));
		// Tapping a zip asks first, showing the zip help text.
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.help_zip), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		// No rows are tapped, so OK takes the picker as it stands, and the archive is unpacked
		// into arc.zip.dir beside it.
		pick();
		// Waits for a second browser, not the first, whose rows include the unpacked folder x.
		waitFor(() -> latestDialog() instanceof FileManager && latestDialog() != files && names((UpDialog) latestDialog()).contains("x"));
		assertEquals("hi", read(new File(sdcard, "arc.zip.dir/x/hello.txt")));
	}

	@Test
	public void longPressRenameSaveAsAndDelete() throws Exception {
		write(new File(sdcard, "a.txt"), "aaa");
		write(new File(sdcard, "b.txt"), "bbb");
		final FileManager files = openFiles();
		longPress(text(list(files.frame), "a.txt"));
		tap(text(files.frame, "Rename"));
		// Renaming onto the existing b.txt is refused with the exists message, and a.txt stays.
		confirm(files.frame, "b.txt");
		assertEquals(string(R.string.msg_renamefile_exists), message(files.frame));
		back(files);
		longPress(text(list(files.frame), "a.txt"));
		tap(text(files.frame, "Rename"));
		confirm(files.frame, "c.txt");
		// The content moves with the rename.
		assertEquals("aaa", read(new File(sdcard, "c.txt")));
		assertTrue(names(files).contains("c.txt"));

		longPress(text(list(files.frame), "c.txt"));
		tap(text(files.frame, "Save as"));
		// Save as opens a second browser whose name input starts with the file's own name.
		final FileManager saveAs = (FileManager) latestDialog();
		final EditText name = field(saveAs, "input");
		assertEquals("c.txt", name.getText().toString());
		// Each wrong name only raises a toast and leaves the dialog open, so the same input is
		// reused: one space counts as blank, and ? is not allowed in a file name.
		for (String[] wrong : new String[][] {{" ", string(R.string.help_savefile_blank)}, {"bad?name", string(R.string.error_filename)}}) {
			name.setText(wrong[0]);
			tap(text(saveAs.frame.buttons, "OK"));
			assertEquals(wrong[1], ShadowToast.getTextOfLatestToast());
		}
		name.setText("copy.txt");
		tap(text(saveAs.frame.buttons, "OK"));
		// The success message appears on the first browser's frame, not on the Save as dialog.
		waitFor(() -> string(R.string.msg_save_succeed).equals(message(files.frame)));
		assertEquals("aaa", read(new File(sdcard, "copy.txt")));
		back(files);

		longPress(text(list(files.frame), "copy.txt"));
		tap(text(files.frame, "Delete"));
		// Delete from the long-press menu removes the file with no question asked.
		assertFalse(new File(sdcard, "copy.txt").exists());
		assertFalse(names(files).contains("copy.txt"));

		longPress(text(list(files.frame), "c.txt"));
		tap(text(files.frame, "Rename"));
		// As with folders, a # in a new file name is kept as is on disk.
		confirm(files.frame, "c#1.txt");
		assertEquals("aaa", read(new File(sdcard, "c#1.txt")));
	}

	/** The title and value of each line of the info the dialog shows. */
	private static Map<String, String> info(FileManager files, String row) {
		// Opens Info from the long-press menu, waits until the custom frame holds a list and is
		// visible, then keys each UpLineLayout row's value by its title.
		longPress(text(list(files.frame), row));
		tap(text(files.frame, "Info"));
		final ViewGroup custom = field(files.frame, "customFrame");
		waitFor(() -> custom.getChildCount() > 0 && custom.getChildAt(0) instanceof UpListLayout && ((View) field(files.frame, "customLayout")).getVisibility() == View.VISIBLE);
		final Map<String, String> lines = new HashMap<String, String>();
		final ViewGroup list = (ViewGroup) custom.getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof UpLineLayout) {
				final UpLineLayout line = (UpLineLayout) list.getChildAt(i);
				lines.put(line.titleView.getText().toString(), line.valueView.getText().toString());
			}
		}
		// Closing and clearing the frame is needed because the next call waits on this same frame,
		// and old children would pass that wait before the new info is built.
		back(files);
		custom.removeAllViews();
		return lines;
	}

	@Test
	public void infoOfFolderImageMediaAndFile() throws Exception {
		// One file at the top and one in a subfolder, of 100 and 50 characters, so folder info
		// must count recursively: size 150 and 2 files.
		write(new File(sdcard, "music/a.bin"), new String(new char[100]));
		write(new File(sdcard, "music/sub/b.bin"), new String(new char[50]));
		png(new File(sdcard, "pic.png"), 30, 15);
		final File song = write(new File(sdcard, "song.mp3"), "mp3");
		final File clip = write(new File(sdcard, "clip.mp4"), "mp4");
		// The phone's media framework would read these from the files.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		// 65000 ms is 65 s, shown as 1m5s.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		// 3723000 ms is 3723 s, which is 1 h 2 m 3 s, shown as 1h2m3s.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
		write(new File(sdcard, "note.txt"), "note");
		final FileManager files = openFiles();

		final Map<String, String> folder = info(files, "music");
		assertEquals("150", folder.get("Size"));
		assertEquals("2", folder.get("Files"));
		assertEquals("Folder", folder.get("Type"));
		assertEquals("30 x 15", info(files, "pic.png").get("Resolution"));
		final Map<String, String> audio = info(files, "song.mp3");
		assertEquals(Arrays.asList("Song", "Singer", "Album", "1m5s"), Arrays.asList(audio.get("Title"), audio.get("Artist"), audio.get("Album"), audio.get("Length")));
		final Map<String, String> video = info(files, "clip.mp4");
		assertEquals(Arrays.asList("1h2m3s", "640 x 480"), Arrays.asList(video.get("Length"), video.get("Resolution")));
		final Map<String, String> file = info(files, "note.txt");
		assertEquals(new File(sdcard, "note.txt").getPath(), file.get("Path"));
		assertEquals("4", file.get("Size"));
		assertEquals("text/plain", file.get("Type"));
		// The time line uses the app's standard format of the file's last-modified time.
		assertEquals(Storage.getStandardTime(new File(sdcard, "note.txt").lastModified()), file.get("Time"));
	}

	@Test
	public void copyToNumbersClashesAndRefusesAFolderIntoItself() throws Exception {
		write(new File(sdcard, "src/a.txt"), "A");
		// dest already holds a.txt, so each copy takes the next free number, a2.txt and then
		// a3.txt, while the original keeps old.
		write(new File(sdcard, "dest/a.txt"), "old");
		new File(sdcard, "src2").mkdir();
		final FileManager files = openFiles();
		tap(text(list(files.frame), "src"));
		for (String copy : new String[] {"a2.txt", "a3.txt"}) {
			menu(files, "Copy to");
			pick("a.txt");
			pick("dest");
			waitFor(() -> "A".equals(read(new File(sdcard, "dest/" + copy))));
		}
		assertEquals("old", read(new File(sdcard, "dest/a.txt")));

		tap(text(list(files.frame), ".."));
		menu(files, "Copy to");
		// src is both the source and the target, which is a folder copied into itself and must be
		// refused.
		pick("src");
		pick("src");
		waitFor(() -> string(R.string.msg_copyfile_illegal).equals(message(files.frame)));
		// The extra wait shows that the refusal stays on screen and nothing is copied later.
		idle(500);
		assertEquals(string(R.string.msg_copyfile_illegal), message(files.frame));
		assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(sdcard, "src").list()));

		// A folder whose name starts with the source's is no folder inside it.
		back(files);
		// src2 starts with src but is a sibling, so this copy must go through.
		menu(files, "Copy to");
		pick("src");
		pick("src2");
		waitFor(() -> "A".equals(read(new File(sdcard, "src2/src/a.txt"))));
	}

	@Test
	public void copyFromDeleteSeveralAndZip() throws Exception {
		write(new File(sdcard, "src/a.txt"), "A");
		write(new File(sdcard, "work/one.txt"), "1");
		write(new File(sdcard, "work/two.txt"), "2");
		write(new File(sdcard, "work/three.txt"), "3");
		final FileManager files = openFiles();
		tap(text(list(files.frame), "work"));
		menu(files, "Copy from");
		// Copy from brings the picked src folder, with its contents, into the current folder work.
		pick("src");
		waitFor(() -> "A".equals(read(new File(sdcard, "work/src/a.txt"))));

		menu(files, "Delete");
		// Several entries go at once, including a folder that holds a file.
		pick("one.txt", "src");
		waitFor(() -> !names(files).contains("one.txt"));
		assertEquals(Arrays.asList("three.txt", "two.txt"), sorted(new File(sdcard, "work").list()));

		menu(files, "Zip");
		pick("three.txt", "two.txt");
		// The suggested name comes from the current folder, and the archive is written beside that
		// folder, not inside it.
		final FileManager saveAs = (FileManager) latestDialog();
		assertEquals("work.zip", ((EditText) field(saveAs, "input")).getText().toString());
		tap(text(saveAs.frame.buttons, "OK"));
		final File zip = new File(sdcard, "work.zip");
		// There may be no alert dialog yet, so a null becomes the text null and the wait simply
		// goes on.
		waitFor(() -> string(R.string.zip_succeed).equals(String.valueOf(ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		final List<String> entries = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> entries.add(e.getName()));
			// Entries sit at the archive root with no folder prefix.
			assertEquals("2", new String(z.getInputStream(z.getEntry("two.txt")).readAllBytes()));
		}
		assertEquals(Arrays.asList("three.txt", "two.txt"), sorted(entries.toArray(new String[0])));
	}

	/**
	 * File.list gives no set order, so names are sorted before they are compared.
	 */
	private static List<String> sorted(String[] names) {
		final List<String> list = new ArrayList<String>(Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}
}
