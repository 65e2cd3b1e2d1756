package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: makes a test's data at run time with the commands its comments cite (sox, lame,
 * twolame, ffmpeg, mpg123), in a temporary folder of its own that goes once the data is read. A
 * command that fails, or is missing, fails the test.
 */
public final class TestData {

	/** Runs COMMAND with sh and returns the file `out` that it writes. */
	public static byte[] make(String command) throws Exception {
		return make(command, new byte[0]);
	}

	/** The same, with IN as the file `in` and on the command's standard input. */
	public static byte[] make(String command, byte[] in) throws Exception {
		// A fresh folder per call, removed in finally even when the command fails.
		Path dir = Files.createTempDirectory("vxm");
		try {
			File log = dir.resolve("log").toFile();
			Files.write(dir.resolve("in"), in);
			Process p = new ProcessBuilder("sh", "-c", command).directory(dir.toFile())
					.redirectInput(dir.resolve("in").toFile()).redirectErrorStream(true).redirectOutput(log).start();
			int exit = p.waitFor();
			assertEquals(command + "\n" + new String(Files.readAllBytes(log.toPath())), 0, exit);
			// A command that exits 0 without writing out fails here.
			return Files.readAllBytes(dir.resolve("out"));
		} finally {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order deletes the files before their folder.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
