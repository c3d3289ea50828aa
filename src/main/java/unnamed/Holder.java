/*
 * A mutable reference shared between the sign-in dialog's parts and the update tasks. Serializable
 * so that UpdateRunnable can carry it as its argument.
 */
package unnamed;

import java.io.Serializable;

public final class Holder implements Serializable {
    public Object value;

    public Holder() {
    }

    public Holder(int kind) {
    }
}
