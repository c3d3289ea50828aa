/*
 * Ends work a receiver started, chosen by kind: 0 finishes the pending broadcast result.
 */
package unnamed;

import android.content.BroadcastReceiver;

public final class ReceiverCallback implements Invokable {
    public final int kind;
    public final Object target;

    public ReceiverCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        ((BroadcastReceiver.PendingResult) this.target).finish();
        return Done.INSTANCE;
    }
}
