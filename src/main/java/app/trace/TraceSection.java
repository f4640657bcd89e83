package app.trace;

import android.annotation.TargetApi;
import android.os.Build;

import android.os.Trace;

/**
 * Trace section utilities
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public final class TraceSection implements AutoCloseable {

    /**
     * Starting the section in the constructor lets try-with-resources pair it with the endSection
     * call in close.
     */
    public TraceSection(String name) {
        TraceSection.beginSection(name);
    }

    public static void beginSection(String name) {
        Trace.beginSection(truncateName(name));
    }

    public static void beginAsyncSection(String sectionName, int cookie) {
        Trace.beginAsyncSection(truncateName(sectionName), cookie);
    }

    // Names of 124 characters or more are cut to 124 and marked with "..."
    public static String truncateName(String name) {
        // A 130-character name becomes its first 124 characters plus "...", 127 in all; a name of
        // exactly 124 also gets the suffix.
        return name.length() >= 124 ? name.substring(0, 124) + "..." : name;
    }

    public static void endSection() throws RuntimeException {
        Trace.endSection();
    }

    public static void endAsyncSection(String sectionName, int cookie) {
        // Truncates the same way as beginAsyncSection, so the name and cookie match the section
        // that was begun.
        Trace.endAsyncSection(truncateName(sectionName), cookie);
    }

    public static TraceSection beginScope(String name) {
        return new TraceSection(name);
    }

    @Override
    public void close() {
        // Ends the most recently begun synchronous section.
        TraceSection.endSection();
    }
}
