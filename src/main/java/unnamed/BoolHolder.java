/*
 * A mutable boolean shared between the sign-in dialog's listeners, web client and poll runnable.
 */
package unnamed;

public final class BoolHolder {
    public boolean value;
}
