/*
 * A text view with a dropdown whose rows are tinted from its text colours and tint colour.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

public class ThemedTextView extends TextView {
    public ColorStateList textColors;
    public int tintColor;

    public ThemedTextView(Context context) {
        super(context);
    }
}
