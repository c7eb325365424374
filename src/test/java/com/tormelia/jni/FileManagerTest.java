/*
 * Tests the file bridge against real files under the activity's files and cache folders. It covers
 * listing, counting, renaming, path lookup and deleting, the internal image folders and the
 * download folder. It also checks that stale asset folders are removed when the singleton is first
 * built, and which file handle open returns for each permission value. The helpers write small
 * files and turn listings into sets, so the order of a listing never matters. GameTestBase clears
 * the singletons after each test, so every test builds JNIFileManager from scratch.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

public class FileManagerTest extends GameTestBase
{
	/**
	 * Creates the parent folders first because Files.write fails when the parent does not exist;
	 * the path is taken relative to the files folder.
	 */
	private File file(String path, String text) throws Exception
	{
		File f = new File(activity.getFilesDir(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * Turns a listing into a set so comparisons ignore order; a name listed twice would collapse
	 * into one entry.
	 */
	private static HashSet<String> set(String... items)
	{
		return new HashSet<String>(Arrays.asList(items));
	}

	@Test
	public void listsCountsDeletesAndRenames() throws Exception
	{
		file("saves/a.sav", "1");
		file("saves/old/b.sav", "2");
		String root = new File(activity.getFilesDir(), "saves").getPath();
		JNIFileManager files = JNIFileManager.getInstance();

		// Going by these three calls, the second flag recurses, the third gives full paths and the
		// fourth includes folder names, so the first call sees only a.sav.
		assertEquals(set("a.sav"), set(files.getFileList(root, false, false, false)));
		assertEquals(set("a.sav", "old", "b.sav"), set(files.getFileList(root, true, false, true)));
		assertEquals(set(root + "/a.sav", root + "/old/b.sav"), set(files.getFileList(root, true, true, false)));
		// A missing folder lists as an empty array, while getFileCount reports the same folder as
		// -1.
		assertEquals(0, files.getFileList(root + "/none", true, true, true).length);
		assertEquals(1, files.getFileCount(root, false, false));
		// With recursion and folders the count of 3 is a.sav, the folder old and old/b.sav.
		assertEquals(3, files.getFileCount(root, true, true));
		assertEquals(-1, files.getFileCount(root + "/none", true, true));

		// renameFile and getFilePath take paths relative to the files folder, unlike the listing
		// calls, which were given the absolute root.
		assertTrue(files.renameFile("saves/a.sav", "saves/c.sav"));
		assertEquals(new File(root, "c.sav").getAbsolutePath(), files.getFilePath("saves/c.sav"));
		// A relative path with no file on disk gives an empty string, but levels.dat, which opens
		// as a packed file in the last test, comes back unchanged.
		assertEquals("", files.getFilePath("saves/a.sav"));
		assertEquals("levels.dat", files.getFilePath("levels.dat"));
		// Both delete calls return 0 on success and -1 when the target is already gone;
		// deleteFolder removes saves even though old/b.sav is still inside it.
		assertEquals(0, files.deleteFile("saves/c.sav"));
		assertEquals(-1, files.deleteFile("saves/c.sav"));
		assertEquals(0, files.deleteFolder("saves"));
		assertFalse(new File(root).exists());
		assertEquals(-1, files.deleteFolder("saves"));
	}

	@Test
	public void internalImageFoldersAndDownloads()
	{
		JNIFileManager files = JNIFileManager.getInstance();
		// Internal folders are created under the cache folder, nested levels included, and
		// getPostProcessedImageFolderPath returns the absolute path of the top-level folder.
		assertTrue(files.createInternalFolder("thumbs/big"));
		String thumbs = new File(activity.getCacheDir(), "thumbs").getAbsolutePath();
		assertEquals(thumbs, files.getPostProcessedImageFolderPath("thumbs"));
		assertEquals(thumbs + "/a.png", files.getPostProcessedImageFolderFilePath("a.png", "thumbs"));
		assertTrue(Arrays.asList(files.getPostProcessedImageSubfolderNames()).contains("thumbs"));

		String downloads = files.getDownloadPath();
		// The download path ends in a slash and the folder already exists when it is returned.
		assertEquals(new File(activity.getFilesDir(), "Downloads").getAbsolutePath() + "/", downloads);
		assertTrue(new File(downloads).isDirectory());
		assertTrue(files.getAvailableBytesInSDCard() >= 0);
	}

	@Test
	public void versionIniKeepsOnlyItsAssetFolder() throws Exception
	{
		// Only the folder the test expects to match this build survives construction; one with
		// another number and one with an empty suffix are deleted.
		file("assets_1234/levels.dat", "old build");
		File kept = file("assets_4812/levels.dat", "this build");
		file("assets_/x", "no changelist");

		JNIFileManager.getInstance();
		assertFalse(new File(activity.getFilesDir(), "assets_1234").exists());
		assertFalse(new File(activity.getFilesDir(), "assets_").exists());
		assertTrue(kept.exists());
	}

	@Test
	public void openPicksTheHandleByPermissions() throws Exception
	{
		JNIFileManager files = JNIFileManager.getInstance();
		// As the asserts show, permission 0 gives null and 1 opens an existing file for reading.
		// Permission 2 creates an SD-card handle, and 3 gives a new SD-card handle even for a
		// packed name, which reads back as empty.
		assertNull(files.open("levels.dat", 0));
		assertNull(files.open("missing.dat", 1));
		assertTrue(files.open("levels.dat", 1) instanceof JNIPackedFileHandle);

		JNIFileHandle created = files.open("profile.sav", 2);
		assertTrue(created instanceof JNISDCardFileHandle);
		created.write("me".getBytes());
		created.close();
		assertTrue(files.open("profile.sav", 1) instanceof JNISDCardFileHandle);
		JNIFileHandle both = files.open("levels.dat", 3);
		assertTrue(both instanceof JNISDCardFileHandle);
		assertArrayEquals(new byte[0], both.read(5));
	}
}
