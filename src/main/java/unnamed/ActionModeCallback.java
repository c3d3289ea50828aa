/*
 * Hides and restores an ActionBarContextView while tracking whether it was suppressed. onSuppress
 * sets the hidden flag, which makes onActionModeFinished do nothing. onRestore calls
 * ActionBarContextView.a and clears the flag. When not hidden, finishing clears the view's field i
 * and passes restoreVisibility to ActionBarContextView.b.
 */
package unnamed;

import androidx.appcompat.widget.ActionBarContextView;

public final class ActionModeCallback implements ActionModeListener {
    public final ActionBarContextView actionBarView;
    public boolean hidden;
    /**
     * Not assigned here, so it stays 0 unless set from outside.
     */
    public int restoreVisibility;

    public ActionModeCallback(ActionBarContextView actionBarView) {
        this.actionBarView = actionBarView;
        this.hidden = false;
    }

    @Override
    public final void onActionModeFinished() {
        if (this.hidden) {
            return;
        }
        ActionBarContextView view = this.actionBarView;
        view.i = null;
        ActionBarContextView.b(view, this.restoreVisibility);
    }

    @Override
    public final void onRestore() {
        ActionBarContextView.a(this.actionBarView);
        this.hidden = false;
    }

    @Override
    public final void onSuppress() {
        this.hidden = true;
    }
}
