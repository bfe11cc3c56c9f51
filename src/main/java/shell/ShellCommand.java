package shell;

import android.util.Log;

import logging.LogTags;

/**
 * One or more shell lines run together by a root.RootShell. Output lines and the exit code come
 * back through commandOutput and commandCompleted, which subclasses override to react; the base
 * versions only log and record the result.
 */
public class ShellCommand {

    protected final int id;
    protected final String[] commands;
    protected int exitCode = -1;
    protected boolean finished = false;

    public ShellCommand(int id, String... commands) {
        this.id = id;
        this.commands = commands;
    }

    public int getId() {
        return id;
    }

    /**
     * The lines to run, joined with line breaks as the shell reads them.
     */
    public String getCommand() {
        StringBuilder sb = new StringBuilder();
        for (String command : commands) {
            sb.append(command).append('\n');
        }
        return sb.toString();
    }

    public void commandOutput(int id, String line) {
        Log.v(LogTags.TAG, String.format("ShellCommand.commandOutput: %d - %s", id, line));
    }

    /**
     * Called once per command, also when the shell could not run it; the exit code is then -1.
     */
    public void commandCompleted(int id, int exitcode) {
        this.exitCode = exitcode;
        this.finished = true;
        Log.d(LogTags.TAG, String.format("ShellCommand.commandCompleted: %d - %d", id, exitcode));
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isFinished() {
        return finished;
    }
}
