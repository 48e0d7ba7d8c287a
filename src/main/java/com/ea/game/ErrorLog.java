/*
 * Static logging entry points: setLogTarget keeps one object in logTarget, replacing any earlier
 * one; logError takes a message with its exception, and log takes any object.
 */
package com.ea.game;

// Logging hooks; the method bodies are empty in this build.
public class ErrorLog {
    static final short[] emptyShortsA = new short[0];
    static final short[] emptyShortsB = new short[0];

    static int counter = 0;

    private static Object logTarget;
    private static com.ea.sdk.Buffer buffer = new com.ea.sdk.Buffer(100, 1);

    public static void setLogTarget(Object target) {
        logTarget = target;
    }

    public static void logError(String message, Exception exception) {

    }

    public static void log(Object message) {

    }

}
