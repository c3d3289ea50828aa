/*
 * Stand-in for appcompat's contextual action bar view, which is served only from a repository
 * these machines do not reach. It keeps the animation slot i, a shows the view and b sets its
 * visibility.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class ActionBarContextView extends View {
    public Object i;

    public ActionBarContextView(Context context) {
        super(context);
    }

    public static void a(ActionBarContextView view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void b(ActionBarContextView view, int visibility) {
        view.setVisibility(visibility);
    }
}
