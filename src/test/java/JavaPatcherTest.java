/*
 * These tests run the compiled JavaPatcher as a separate Java process, with a fresh temporary
 * folder as its working directory, and check what it prints and the bytes it writes. Each test
 * first writes its input files into that folder with write, then calls run with relative file
 * names, so the child process finds them there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaPatcherTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// Starts the program in its own JVM, as its users do, and returns what it prints.
	private String run(String... args) throws Exception
	{
		// Four leading slots hold the java binary, -cp, the class path and the main class, and the
		// test's arguments follow them.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		// This path is resolved against the test's own working directory, not the temporary folder
		// the child process starts in.
		command[2] = new File("target/classes").getAbsolutePath();
		command[3] = "JavaPatcher";
		System.arraycopy(args, 0, command, 4, args.length);
		// Merging stderr into stdout means error messages are captured too.
		Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return printed.trim();
	}

	private void write(String name, byte[] data) throws Exception
	{
		Files.write(new File(dir.getRoot(), name).toPath(), data);
	}

	@Test
	public void helpAndCreditsPrintTheirLines() throws Exception
	{
		assertEquals("[Rom name] [Patch name] [Output file name].", run("HELP"));
		assertEquals("IpsTool (Example Patcher) Made by SampleAuthor AKA Sample.", run("credits"));
	}

	@Test
	public void patchAppliesPlainRunAndGrowingRecords() throws Exception
	{
		byte[] rom = new byte[32];
		for (int i = 0; i < rom.length; ++i)
		{
			rom[i] = (byte) (i + 100);
		}
		write("rom.bin", rom);
		// Each record is a 3-byte offset and a 2-byte size, then the data. A size of 0 marks a run
		// record: a 2-byte count, then one fill byte.
		write("fix.ips", new byte[] {'P', 'A', 'T', 'C', 'H',
			0, 0, 2, 0, 3, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,	// plain record
			0, 0, 16, 0, 0, 0, 4, 0x55,				// run record, count 4
			0, 0, 30, 0, 4, 1, 2, 3, 4,				// writes past the rom's end
			'E', 'O', 'F'});

		assertEquals("Patching compelete.", run("rom.bin", "fix.ips", "out.bin"));

		// The last record writes offsets 30 to 33, so the output grows from 32 to 34 bytes.
		byte[] expected = new byte[34];
		System.arraycopy(rom, 0, expected, 0, rom.length);
		expected[2] = (byte) 0xAA;
		expected[3] = (byte) 0xBB;
		expected[4] = (byte) 0xCC;
		for (int i = 16; i < 20; ++i)
		{
			expected[i] = 0x55;
		}
		for (int i = 30; i < 34; ++i)
		{
			// For offsets 30 to 33, i - 29 gives the patch bytes 1 to 4.
			expected[i] = (byte) (i - 29);
		}
		assertArrayEquals(expected, Files.readAllBytes(new File(dir.getRoot(), "out.bin").toPath()));
	}

	@Test
	public void errorsAreReported() throws Exception
	{
		write("rom.bin", new byte[8]);
		// This file starts with NOPE! where PATCH is expected.
		write("fake.ips", "NOPE!00000EOF".getBytes(StandardCharsets.US_ASCII));

		assertEquals("Rom not found.", run("missing.bin", "fake.ips", "out.bin"));
		assertEquals("Patch not found.", run("rom.bin", "missing.ips", "out.bin"));
		assertEquals("Patch isn't a patch.", run("rom.bin", "fake.ips", "out.bin"));
		// None of the three failing runs may leave an output file.
		assertFalse(new File(dir.getRoot(), "out.bin").exists());
	}
}
