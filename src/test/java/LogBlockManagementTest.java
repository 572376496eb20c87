/*
 * Calls the native LogBlockManagement functions directly on the test traces. openLog fills
 * one-element arrays with a handle and a row count, getLogLine reads a row by index, and
 * findTimeStamp writes the row it picks into an array. By these tests, findTimeStamp returns 1
 * when it finds a row, 0 when none lies at or before the time, and -1 for a closed handle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The native calls of LogBlockManagement on the test files
 */
public class LogBlockManagementTest {

	/** Path of a file in src/test/resources */
	static String resource(String name) {
		// Resolves against user.dir, so the tests must run from the project directory.
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	@BeforeClass
	public static void init() {
		LogBlockManagement.init();
	}

	/** Open a file, check its rows, and return its handle */
	private int open(String name, String... rows) {
		int[] handle = new int[1];
		int[] size = new int[1];
		assertTrue(LogBlockManagement.openLog(resource(name), handle, size) != -1);
		assertTrue(handle[0] >= 0);
		assertEquals(rows.length, size[0]);
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], LogBlockManagement.getLogLine(handle[0], i));
		}
		// Reading one row past the end gives an empty string rather than an error.
		assertEquals("", LogBlockManagement.getLogLine(handle[0], rows.length));
		return handle[0];
	}

	/** The row that findTimeStamp picks, or -1 when it picks none */
	private int find(int handle, double timeStamp) {
		int[] line = { -1 };
		int res = LogBlockManagement.findTimeStamp(handle, timeStamp, line);
		// A result of 0 means no row was picked, reported here as -1.
		if (res == 0) {
			return -1;
		}
		assertEquals(1, res);
		return line[0];
	}

	@Test
	public void readsAscLines() {
		assertEquals(Arrays.asList(".blf", ".asc"), LogBlockManagement.sSupportedFiletypes);
		int handle = open("trace.asc",
			"date Wed Dec 16 10:00:00.000 am 2026",
			"base hex  timestamps absolute",
			"// version 9.0.0",
			"Begin Triggerblock Wed Dec 16 10:00:00.000 am 2026",
			"   0.015991 1  123             Rx   d 8 01 02 03 04 05 06 07 08",
			"   0.016210 2  18FF0001x       Tx   d 2 AA BB",
			"   0.020000 1  7FF             Rx   r",
			"End TriggerBlock");
		// Picks the last frame at or before the time: 0.016 falls between 0.015991 and 0.016210
		// and gives row 4, while 100 gives row 6, the last frame, not the End line.
		assertEquals(-1, find(handle, 0.01));
		assertEquals(4, find(handle, 0.016));
		assertEquals(5, find(handle, 0.01621));
		assertEquals(6, find(handle, 100));
		LogBlockManagement.closeLog(handle);
	}

	@Test
	public void readsBlfFrames() {
		// five frames in three zlib containers; the error frame is skipped
		int handle = open("trace.blf",
			"   0.000000 1  123             Rx   d 8 01 02 03 04 05 06 07 08",
			"   0.500000 2  18FF0001x       Tx   d 2 AA BB",
			"   1.000000 1  7FF             Rx   r",
			"   2.000000 1  42              Rx   d 1 10");
		// The same rule holds for BLF: 1.5 lies between frames at 1.0 and 2.0 and gives row 2.
		assertEquals(-1, find(handle, -0.5));
		assertEquals(0, find(handle, 0.25));
		assertEquals(2, find(handle, 1.0));
		assertEquals(2, find(handle, 1.5));
		LogBlockManagement.closeLog(handle);
	}

	@Test
	public void reportsErrors() throws IOException {
		File noBlf = File.createTempFile("text", ".BLF");
		File noAsc = File.createTempFile("binary", ".asc");
		Files.write(noBlf.toPath(), "LOGX not a log\n".getBytes());
		Files.write(noAsc.toPath(), new byte[] { 'a', 0, 'b', '\n' });
		// Both arrays start with values that are not the failure ones, so each openLog call must
		// overwrite them with -1 and 0.
		int[] handle = { 0 };
		int[] size = { 5 };
		for (String path : new String[] { resource("missing.asc"), noBlf.getPath(), noAsc.getPath() }) {
			assertEquals(path, -1, LogBlockManagement.openLog(path, handle, size));
			assertEquals(-1, handle[0]);
			assertEquals(0, size[0]);
		}
		noBlf.delete();
		noAsc.delete();
		// After closeLog the handle no longer works: findTimeStamp returns -1 and getLogLine
		// returns an empty string.
		LogBlockManagement.openLog(resource("trace.asc"), handle, size);
		LogBlockManagement.closeLog(handle[0]);
		assertEquals(-1, LogBlockManagement.findTimeStamp(handle[0], 1.0, new int[1]));
		assertEquals("", LogBlockManagement.getLogLine(handle[0], 0));
	}
}
