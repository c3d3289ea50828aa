/*
 * Receives a loaded typeface.
 */
package unnamed;

import android.graphics.Typeface;

public interface TypefaceConsumer {
    void accept(Typeface typeface);
}
