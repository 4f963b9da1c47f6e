/*
 * Test helper that controls the su stub's state folder: reset and denyRoot change what the next su
 * call sees, while log and mountLine read back the commands it ran and its mount table.
 */
package com.torledex.fusemounter;

import com.jrummyapps.android.shell.Shell;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** The stand-in device of stubs/bin/su, in the folder that surefire's SU_STUB_DIR names. */
final class Device {
	/**
	 * With SU_STUB_DIR unset, Paths.get receives null and loading this class fails.
	 */
	static final Path DIR = Paths.get(System.getenv("SU_STUB_DIR"));

	/** A fresh device with root, as at a new start of the app. */
	static void reset() throws IOException {
		// Closes any su console left open so that the next command starts a new su against the new
		// state.
		Shell.SU.closeConsole();
		if (Files.exists(DIR)) {
			try (Stream<Path> files = Files.walk(DIR)) {
				// Files.walk lists a folder before its contents, so reverse order deletes children
				// first; File.delete fails quietly on a non-empty folder.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		Files.createDirectories(DIR);
	}

	/** From now on su refuses root, as when the user denies the request. */
	static void denyRoot() throws IOException {
		Shell.SU.closeConsole();
		// Throws FileAlreadyExistsException if called twice without a reset in between.
		Files.createFile(DIR.resolve("denied"));
	}

	static String log() throws IOException {
		Path log = DIR.resolve("log");
		// Gives "" when no command has been logged yet.
		return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
	}

	static String mountLine(String path) throws IOException {
		try (Stream<String> lines = Files.lines(DIR.resolve("mounts"))) {
			// Field 1 of a space-split line is the mount point, as in "dev /system ext4 rw,...";
			// no match gives "", a missing mounts file throws NoSuchFileException.
			return lines.filter(l -> l.split(" ")[1].equals(path)).findFirst().orElse("");
		}
	}
}
