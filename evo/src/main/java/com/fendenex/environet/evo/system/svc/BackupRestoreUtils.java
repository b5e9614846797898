package com.fendenex.environet.evo.system.svc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the external processes of backup and restore.
 */
public final class BackupRestoreUtils {

    private BackupRestoreUtils() {
    }

    /** Throws an IOException with the message and the process's exit code and error output. */
    public static void throwProcessException(String message, Process process) throws IOException {
        String errorOutput = "";
        try (InputStream errors = process.getErrorStream()) {
            errorOutput = new String(errors.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // the error stream could not be read; report without it
        }
        int exitCode;
        try {
            exitCode = process.exitValue();
        } catch (IllegalThreadStateException e) {
            exitCode = -1;
        }
        throw new IOException(message + " Exit code " + exitCode + (errorOutput.isEmpty() ? "" : ": " + errorOutput));
    }
}
