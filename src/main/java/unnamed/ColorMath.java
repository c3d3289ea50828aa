/*
 * Composites a foreground colour over a background colour by their alpha.
 */
package unnamed;

import android.graphics.Color;

public final class ColorMath {
    public static int composite(int foreground, int background) {
        int fa = Color.alpha(foreground);
        int ba = Color.alpha(background);
        // Each layer's transparency multiplies: fa 128 and ba 128 give 255 - 127*127/255 = 192.
        int alpha = 255 - (255 - fa) * (255 - ba) / 255;
        // Only two fully transparent colours give 0 here, and returning early keeps channel from
        // dividing by zero.
        if (alpha == 0) {
            return 0;
        }
        return Color.argb(alpha, channel(Color.red(foreground), fa, Color.red(background), ba, alpha),
                channel(Color.green(foreground), fa, Color.green(background), ba, alpha),
                channel(Color.blue(foreground), fa, Color.blue(background), ba, alpha));
    }

    public static int channel(int fg, int fa, int bg, int ba, int alpha) {
        // With an opaque foreground (fa 255) the background term is zero and the result is just
        // fg.
        return (fg * 255 * fa + bg * ba * (255 - fa)) / (alpha * 255);
    }
}
