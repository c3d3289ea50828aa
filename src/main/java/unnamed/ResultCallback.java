/*
 * Receives the outcome of a permission request.
 */
package unnamed;

public interface ResultCallback {
    Object onPermissionResult(Object result);
}
