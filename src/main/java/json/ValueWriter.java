/*
 * Fluent writer contract: both methods return a ValueWriter for chaining and may throw
 * IOException.
 */
package json;

import java.io.IOException;

/**
 * Interface for writing values.
 */
public interface ValueWriter {
    ValueWriter add(boolean bool) throws IOException;

    ValueWriter writeString(String string) throws IOException;
}
