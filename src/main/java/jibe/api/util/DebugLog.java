/*
 * Prints tagged messages to standard output as "tag: message", optionally followed by a newline
 * and the throwable's toString, only while enabled is true. logWithException uses the same
 * throwable printer as logWithThrowable.
 */
package jibe.api.util;

/**
 * Class responsible for logging statements into output.
 */
public final class DebugLog {

    /**
     * Public and mutable, so any caller can turn all output on or off at runtime.
     */
    public static boolean enabled = true;

    public static void logWithThrowable(String tag, String msg, Throwable t) {
        if (enabled) {
            printWithThrowable(tag, msg, t);
        }
    }

    private static void printWithThrowable(String tag, String msg, Throwable t) {
        System.out.println(tag + ": " + msg + "\n" + t);
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            print(tag, msg);
        }
    }

    private static void print(String tag, String msg) {
        System.out.println(tag + ": " + msg);
    }

        
    public static void logWithException(String tag, String msg, Exception e) {
        if (enabled) {
            printWithThrowable(tag, msg, e);
        }    		
    }

}
