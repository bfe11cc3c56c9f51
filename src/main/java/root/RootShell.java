package root;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import logging.LogTags;
import shell.ShellCommand;

/**
 * A shell, as root ("su") or as the app's own user ("sh"), that runs the commands added to it on
 * a background thread, one process per command.
 */
public class RootShell {

    /**
     * Places where an su binary is installed on rooted devices.
     */
    protected static final String[] SU_PATHS = {
            "/system/xbin/su", "/system/bin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/data/local/su" };

    protected final boolean root;

    protected RootShell(boolean root) {
        this.root = root;
    }

    /**
     * True when an su binary is present. Only the file system is checked; whether the user grants
     * access is known from RootAccess.isAccessGiven.
     */
    public static boolean isRootAvailable() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public boolean isRoot() {
        return root;
    }

    /**
     * Starts the command and returns at once. Its output and exit code reach the command's
     * callbacks from the worker thread; a shell that cannot be started completes it with -1.
     */
    public ShellCommand add(final ShellCommand command) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                int exitCode = -1;
                try {
                    Process process = new ProcessBuilder(root ? "su" : "sh")
                            .redirectErrorStream(true)
                            .start();
                    Writer in = new OutputStreamWriter(process.getOutputStream());
                    in.write(command.getCommand());
                    in.write("exit\n");
                    in.flush();
                    in.close();
                    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = out.readLine()) != null) {
                        command.commandOutput(command.getId(), line);
                    }
                    out.close();
                    exitCode = process.waitFor();
                } catch (Exception e) {
                    Log.e(LogTags.TAG, "Error in RootShell.add", e);
                }
                command.commandCompleted(command.getId(), exitCode);
            }
        }, "RootShell-" + command.getId());
        worker.start();
        return command;
    }
}
