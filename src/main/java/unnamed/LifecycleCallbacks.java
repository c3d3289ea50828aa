/*
 * An observer of an owner's lifecycle: f on create, a on start, b on resume, c on pause, d on stop
 * and e on destroy.
 */
package unnamed;

public interface LifecycleCallbacks {
    void a(tp owner);

    void b(tp owner);

    void c(tp owner);

    void d(tp owner);

    void e(tp owner);

    void f(tp owner);
}
