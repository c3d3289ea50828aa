/*
 * Closes a resource after a block. When the block failed with cause, a failure to close is added
 * to cause as suppressed; with no cause, the close failure is thrown.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {
    public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
