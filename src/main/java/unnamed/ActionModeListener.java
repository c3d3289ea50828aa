/*
 * Hears an action mode being suppressed, restored and finished.
 */
package unnamed;

public interface ActionModeListener {
    void onActionModeFinished();

    void onRestore();

    void onSuppress();
}
