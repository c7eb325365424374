/*
 * Checks JNIFileManager's file handles. It covers writing and then reading back in chunks; seek,
 * tell and append on writable files; and the global lock that makes writers wait. It also covers
 * packed assets, which are copied to app storage once, copied again when the copy is damaged, and
 * refuse writes. Open modes and seek origins are passed as the plain ints below.
 */
package com.tormelia.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class FileHandleTest extends GameTestBase
{
	/**
	 * Mode bits passed to open.
	 */
	private static final int READ = 1, WRITE = 2, APPEND = 4;
	/**
	 * Seek origins: from the start, from the current position, and from the end.
	 */
	private static final int SET = 0, CUR = 1, END = 2;

	@Test
	public void writtenFileReadsBackInChunks()
	{
		JNIFileManager files = JNIFileManager.getInstance();
		JNIFileHandle out = files.open("scores.bin", WRITE);
		assertEquals(10, out.write("0123456789".getBytes()));
		out.close();

		JNIFileHandle in = files.open("scores.bin", READ);
		assertEquals(10, in.getFileSize());
		assertEquals("0123", new String(in.read(4)));
		assertEquals("4567", new String(in.read(4)));
		// Ten bytes read in chunks of four give 4, 4 and then the last 2; after that, reads return
		// an empty array.
		assertEquals("89", new String(in.read(4)));
		assertEquals(0, in.read(4).length);
		in.close();
		assertFalse(in.isOpen());
		// A path in a missing directory still returns a handle, and its size is -1.
		assertEquals(-1, files.open("no/such/dir.bin", WRITE).getFileSize());
	}

	@Test
	public void sdCardSeekTellAppendAndOverwrite()
	{
		JNIFileManager files = JNIFileManager.getInstance();
		JNIFileHandle out = files.open("log.txt", WRITE);
		out.write("abcdef".getBytes());
		out.close();
		// APPEND keeps "abcdef" and adds "gh" and then "ij", giving 10 bytes.
		out = files.open("log.txt", APPEND);
		out.write("gh".getBytes());
		out.writeDirect(ByteBuffer.wrap("ij".getBytes()));
		out.close();

		JNIFileHandle in = files.open("log.txt", READ);
		// 10 − 2 = 8.
		assertEquals(8, in.seek(-2, END));
		assertEquals("ij", new String(in.read(10)));
		assertEquals(2, in.seek(2, SET));
		// SET to 2, then CUR +2, gives 4.
		assertEquals(4, in.seek(2, CUR));
		assertEquals(4, in.tell());
		assertEquals("efghij", new String(in.read(6)));
		// An offset before the start leaves the position where the read left it: 4 + 6 = 10.
		assertEquals(10, in.seek(-1, SET));
		byte[] buffer = new byte[2];
		// readFromPos reads 2 bytes at offset 0 without moving the position, so tell still returns
		// 10.
		assertEquals(2, in.readFromPos(buffer, 2, 0));
		assertArrayEquals("ab".getBytes(), buffer);
		assertEquals(10, in.tell());
		in.close();

		// Opening with WRITE truncates, so the 10 bytes are replaced by "XY".
		out = files.open("log.txt", WRITE);
		out.write("XY".getBytes());
		out.close();
		in = files.open("log.txt", READ);
		assertEquals("XY", new String(in.read(10)));
		in.close();
	}

	@Test
	public void lockedFilesWaitForUnlock() throws Exception
	{
		JNIFileManager files = JNIFileManager.getInstance();
		JNIFileHandle out = files.open("lock.bin", WRITE);
		out.write("x".getBytes());
		JNISDCardFileHandle.lockAllOpenFiles();
		// The write runs on an engine thread, because it blocks while files are locked.
		FutureTask<Integer> write = fromEngine(() -> out.write("y".getBytes()));
		Thread.sleep(200);
		// 200 ms later the write is still pending. Unlocking lets it finish and return 1.
		assertFalse(write.isDone());
		JNISDCardFileHandle.unlockAllOpenFiles();
		assertEquals(1, (int) write.get(5, TimeUnit.SECONDS));
		out.close();
	}

	@Test
	public void packedAssetIsExtractedOnceAndReadOnly() throws Exception
	{
		// The asset is 340 bytes: twenty 17-byte lines, "wave 00" through "wave 19".
		byte[] asset = new byte[340];
		activity.getAssets().open("levels.dat").read(asset);
		JNIFileManager files = JNIFileManager.getInstance();
		JNIFileHandle packed = files.open("levels.dat", READ);
		assertEquals(340, packed.getFileSize());
		assertEquals("wave 00: runners\n", new String(packed.read(17)));
		// 340 − 17 = 323, the start of the last line.
		assertEquals(323, packed.seek(-17, END));
		assertEquals("wave 19: runners\n", new String(packed.read(100)));
		assertEquals(340, packed.tell());
		// From 340, going back 323 gives 17, the start of the "wave 01" line.
		assertEquals(17, packed.seek(-323, CUR));
		assertEquals("wave 01", new String(packed.read(7)));
		try
		{
			packed.write(new byte[1]);
			fail("packed files are read-only");
		}
		catch (RuntimeException expected)
		{
		}
		packed.close();

		File extracted = new File(activity.getFilesDir(), "assets_4812/levels.dat");
		assertArrayEquals(asset, Files.readAllBytes(extracted.toPath()));
		// The copy is damaged on purpose. The next open notices this and writes the asset out
		// again before reading.
		Files.write(extracted.toPath(), "truncated".getBytes());
		packed = files.open("levels.dat", READ);
		assertTrue(packed.isValid());
		assertArrayEquals(asset, Files.readAllBytes(extracted.toPath()));
		assertEquals("wave 00", new String(packed.read(7)));
		// A zero-length asset still opens.
		assertTrue(files.open("empty.dat", READ).isOpen());
	}
}
