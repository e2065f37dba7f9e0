/*
 * Robolectric tests of the sandboxed file API. Text written through IESFileWriter,
 * IESFileOutputStream or IESRandomAccessFile is expected on disk behind a 16-character
 * "iES_SandBox_eypt" marker. It is read back as the same text through IESFileReader and
 * IESFileInputStream. The tests also cover IESSandboxUtils helpers for saving, uploading and
 * listing, and the error codes for a bad path and for unmarked content. Each test runs after a
 * setup that expects init to throw, so these calls are exercised without a successful init.
 */
package com.dravaria.link.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dravaria.link.IESException;
import com.dravaria.link.IESSDK;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IESFileTest {
	/**
	 * Mixes CJK characters (three UTF-8 bytes each) with ASCII, so the byte arithmetic further
	 * down depends on this exact text.
	 */
	private static final String RECORD = "巡查记录：东湖社区 3 号楼";

	private final Context context = RuntimeEnvironment.getApplication();

	/** As a caller begins: init, which refuses here (no native library, no licence). */
	@Before
	public void initBehindTheLicenceCheck() {
		try {
			IESSDK.init(context, null, IESSDK.LOG_LEVEL_INFO, false);
			fail("init passed");
		} catch (IESException e) {
			// Only error code 59 counts as the expected refusal; any other code fails the setup
			// and therefore every test.
			assertEquals(59, e.getErrorCode());
		}
	}

	/**
	 * Maps the sandbox directory and name through fakeToRealMapping and reads the backing file's
	 * raw bytes, bypassing the IES readers, so the tests see exactly what was stored.
	 */
	private static byte[] realContent(String dir, String name) throws Exception {
		return Files.readAllBytes(new File(IESSandboxUtils.fakeToRealMapping(dir, name)).toPath());
	}

	@Test
	public void filesAreWrittenEncryptedAndReadBackThroughEveryStream() throws Exception {
		IESFileWriter writer = new IESFileWriter("notes/today.txt");
		writer.write(RECORD);
		writer.close();

		byte[] stored = realContent("notes", "today.txt");
		assertEquals("iES_SandBox_eypt", new String(stored, 0, 16));
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("3 号楼"));
		assertTrue(IESSandboxUtils.isSandBoxFile("notes/today.txt"));
		// After close, no temporary file for notes/today.txt may remain at getTmpFilePath.
		assertFalse(new File(IESSandboxUtils.getTmpFilePath("notes", "today.txt")).exists());

		BufferedReader reader = new BufferedReader(new IESFileReader("notes/today.txt"));
		assertEquals(RECORD, reader.readLine());
		reader.close();

		// The true flag appends, so " ✓" lands after RECORD, as the read below expects.
		IESFileOutputStream out = new IESFileOutputStream("notes/today.txt", true);
		out.write(" ✓".getBytes(StandardCharsets.UTF_8));
		out.close();
		IESFileInputStream in = new IESFileInputStream("notes/today.txt");
		assertEquals(RECORD + " ✓", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();

		IESRandomAccessFile random = new IESRandomAccessFile("notes/today.txt", "rw");
		// " ✓" is 4 UTF-8 bytes (space 1, check mark 3), so cutting 4 from the plaintext length
		// restores RECORD. Writing "备" (3 bytes) at offset 0 then overwrites exactly "巡" (also 3
		// bytes), giving "备" plus the rest of RECORD.
		random.setLength(random.length() - 4);
		random.seek(0);
		random.write("备".getBytes(StandardCharsets.UTF_8));
		random.close();
		reader = new BufferedReader(new IESFileReader("notes/today.txt"));
		assertEquals("备" + RECORD.substring(1), reader.readLine());
		reader.close();

		assertTrue(Arrays.asList(IESSandboxUtils.list()).contains("notes"));
		// This exact-array check holds only if no other file in "notes" is visible while this test
		// runs.
		assertArrayEquals(new String[] { "today.txt" }, IESSandboxUtils.listFile("notes"));
	}

	@Test
	public void plainContentIsSavedAndUploadedAsSandboxContent() throws Exception {
		// saveAsSandbox takes plaintext bytes and stores them in sandbox form, so the reader
		// returns the original text.
		IESSandboxUtils.saveAsSandbox("inbox/notice.txt", "整改通知：请于本周内完成".getBytes(StandardCharsets.UTF_8));
		assertTrue(IESSandboxUtils.isSandBoxFile("inbox/notice.txt"));
		BufferedReader reader = new BufferedReader(new IESFileReader("inbox/notice.txt"));
		assertEquals("整改通知：请于本周内完成", reader.readLine());
		reader.close();

		File plain = File.createTempFile("report", ".txt");
		Files.write(plain.toPath(), "月度报表 2024-05".getBytes(StandardCharsets.UTF_8));
		byte[] upload = IESSandboxUtils.uploadFile(plain.getPath());
		assertEquals("iES_SandBox_eypt", new String(upload, 0, 16));
		assertFalse(new File(IESSandboxUtils.fakeToRealMapping(plain.getParent(), plain.getName())).exists());
	}

	@Test
	public void badPathsAndForeignContentAreRefused() throws Exception {
		try {
			new IESFile("no-directory");
			fail();
		} catch (IESException e) {
			// A path with no directory part, such as "no-directory", is refused with 9501.
			assertEquals(9501, e.getErrorCode());
		}

		// Creates and closes an empty sandbox file so the backing directory for "notes" exists
		// before Files.write puts an unmarked file there directly.
		IESFileWriter writer = new IESFileWriter("notes/a.txt");
		writer.close();
		Files.write(new File(IESSandboxUtils.fakeToRealMapping("notes", "foreign.txt")).toPath(),
				"not sandbox content at all".getBytes());
		try {
			new IESFileInputStream("notes/foreign.txt");
			fail();
		} catch (IESException e) {
			// Opening content that lacks the sandbox marker fails in the constructor with 9503.
			assertEquals(9503, e.getErrorCode());
		}
	}
}
