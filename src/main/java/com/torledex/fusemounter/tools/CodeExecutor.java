/*
 * Wraps the shell library's su calls, covering running one command as root, asking whether su is
 * available, and a root probe that runs id.
 */
package com.torledex.fusemounter.tools;

import com.jrummyapps.android.shell.CommandResult;
import com.jrummyapps.android.shell.Shell;

/**
 * Runs commands in the device's root shell (su).
 */
public class CodeExecutor {

	public CommandResult execAsRoot(String command) {
		return Shell.SU.run(command);
	}

	//True when su runs the test commands as uid 0
	public boolean checkRoot() {
		return Shell.SU.available();
	}

	//Exit code of a quick root probe: 0 when root answers
	public int rec() {
		return execAsRoot("id").exitCode;
	}
}
