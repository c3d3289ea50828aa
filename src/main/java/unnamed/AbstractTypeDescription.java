/*
 * A type description built from a raw class, a variance, flags, an owner type, an arity, bounds,
 * a handler and nullability. Subclasses print their names and derive new descriptions from
 * themselves.
 */
package unnamed;

/**
 * Keeps eight settings in final fields, each set once by the constructor, and leaves naming,
 * printing and derivation to subclasses through abstract methods. Because every field here is
 * final, the parameterize, with- and withoutBounds methods must hand back a TypeDescription rather
 * than change these fields.
 */
public abstract class AbstractTypeDescription implements TypeDescription {
    public final Class rawType;
    public final Variance variance;
    public final int flags;
    public final TypeDescription owner;
    public final int arity;
    public final TypeDescription[] bounds;
    public final Object handler;
    public final boolean nullable;

    /**
     * The constructor accepts nulls without checks. It stores the bounds array as passed, not a
     * copy, so later writes to that array by the caller show through here.
     */
    public AbstractTypeDescription(Class rawType, Variance variance, int flags, TypeDescription owner, int arity, TypeDescription[] bounds, Object handler, boolean nullable) {
        this.rawType = rawType;
        this.variance = variance;
        this.flags = flags;
        this.owner = owner;
        this.arity = arity;
        this.bounds = bounds;
        this.handler = handler;
        this.nullable = nullable;
    }

    /**
     * Both appenders take a StringBuilder and return one, so a subclass can chain name output into
     * a shared builder.
     */
    public abstract StringBuilder appendNameTo(StringBuilder sb);

    public abstract StringBuilder appendName(StringBuilder sb);

    public abstract String describe();

    public abstract boolean isGeneric();

    public abstract TypeDescription parameterize(Class rawType, Variance variance, TypeDescription owner, TypeDescription[] bounds);

    public abstract TypeDescription withOwner(TypeDescription owner);

    public abstract TypeDescription withValue(Object value);

    public abstract TypeDescription withoutBounds();

    public abstract TypeDescription withVisitor(TypeVisitor visitor);

    public abstract TypeDescription withHandler(Object handler);

    public abstract TypeDescription withInstance(Object instance);
}
