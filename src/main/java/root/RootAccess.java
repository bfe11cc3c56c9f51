package root;

import android.util.Log;

import com.stericson.RootShell.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeoutException;

import logging.LogTags;

/**
 * Asks for root and hands out shells. Without an su binary nothing is started and root is
 * reported as not given.
 */
public abstract class RootAccess {

    /**
     * How long the su prompt may take before access counts as not given.
     */
    protected static final long ACCESS_TIMEOUT_MS = 20000L;

    /**
     * Runs "id" through su and checks that it answers as uid 0. A missing su binary, a refusal,
     * an error or no answer in time all give false.
     */
    public static boolean isAccessGiven() {
        if (!RootShell.isRootAvailable()) {
            return false;
        }
        Process process = null;
        try {
            process = new ProcessBuilder("su").redirectErrorStream(true).start();
            Writer in = new OutputStreamWriter(process.getOutputStream());
            in.write("id\nexit\n");
            in.flush();
            in.close();
            final Process suProcess = process;
            Thread waiter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        suProcess.waitFor();
                    } catch (InterruptedException e) {
                        Log.v(LogTags.TAG, "RootAccess.isAccessGiven: interrupted");
                    }
                }
            });
            waiter.start();
            waiter.join(ACCESS_TIMEOUT_MS);
            if (waiter.isAlive()) {
                Log.d(LogTags.TAG, "RootAccess.isAccessGiven: no answer from su");
                return false;
            }
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean uidZero = false;
            while ((line = out.readLine()) != null) {
                if (line.contains("uid=0")) {
                    uidZero = true;
                }
            }
            out.close();
            return uidZero && process.exitValue() == 0;
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in isAccessGiven", e);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * A root shell is handed out only once access is given; otherwise RootDeniedException is
     * thrown before any command runs.
     */
    public static RootShell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isAccessGiven()) {
            throw new RootDeniedException("Root Access Denied");
        }
        return new RootShell(root);
    }
}
