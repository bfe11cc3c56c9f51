package diagnostics;

/**
 * Helpers for debug logging.
 */
public abstract class DebugUtils {

    /**
     * Describes who called the method that calls this one, as "Class.method(File:line)". The
     * stack is [getStackTrace, getCallerInfo, the logging method, its caller].
     */
    public static String getCallerInfo() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length < 4) {
            return "unknown";
        }
        StackTraceElement caller = stack[3];
        return caller.getClassName() + "." + caller.getMethodName()
                + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }
}
