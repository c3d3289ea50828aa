/*
 * A type description built from a raw class, a variance, flags, an owner type, an arity, bounds,
 * a handler and nullability. Subclasses print their names and derive new descriptions from
 * themselves.
 */
package unnamed;

public abstract class lj implements fl {
    public final Class rawType;
    public final Variance variance;
    public final int flags;
    public final fl owner;
    public final int arity;
    public final fl[] bounds;
    public final Object handler;
    public final boolean nullable;

    public lj(Class rawType, Variance variance, int flags, fl owner, int arity, fl[] bounds, Object handler, boolean nullable) {
        this.rawType = rawType;
        this.variance = variance;
        this.flags = flags;
        this.owner = owner;
        this.arity = arity;
        this.bounds = bounds;
        this.handler = handler;
        this.nullable = nullable;
    }

    public abstract StringBuilder appendNameTo(StringBuilder sb);

    public abstract StringBuilder appendName(StringBuilder sb);

    public abstract String describe();

    public abstract boolean isGeneric();

    public abstract fl parameterize(Class rawType, Variance variance, fl owner, fl[] bounds);

    public abstract fl withOwner(fl owner);

    public abstract fl withValue(Object value);

    public abstract fl withoutBounds();

    public abstract fl withVisitor(TypeVisitor visitor);

    public abstract fl withHandler(Object handler);

    public abstract fl withInstance(Object instance);
}
