package com.ibm.servicestation.utils;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

/**
 * Runs an operating system command line, split on white space, with no shell.
 */
public class NativeCommand {

    /**
     * Runs the command, waits for it to end and gives its exit code. Its output is dropped.
     */
    public int execWait(String command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command.trim().split("\\s+")); //$NON-NLS-1$
        pb.redirectErrorStream(true);
        pb.redirectOutput(Redirect.DISCARD);
        return pb.start().waitFor();
    }
}
