/*
 * A placeholder type that stands only for a numbered type variable and prints as "$" plus its
 * one-based position. Every method that would derive a new type from it throws
 * UnsupportedOperationException.
 */
package unnamed;

public final class TypeVariableName extends lj {
    public fl cache;
    public final int index;

    public TypeVariableName(int ix) {
        // The bound is Object and the variance is invariant, so the placeholder carries no
        // constraint of its own.
        super(Object.class, Variance.INVARIANT, TypeFlags.defaultFlags(), null, 1, null, null, false);
        this.index = ix;
    }

    @Override
    public final StringBuilder appendNameTo(StringBuilder sb) {
        appendName(sb);
        return sb;
    }

    @Override
    public final String describe() {
        return toString();
    }

    @Override
    public final boolean isGeneric() {
        return false;
    }

    @Override
    public final fl parameterize(Class rawType, Variance flags, fl handler, fl[] bounds) {
        // throwUnsupported always throws. The following throw is never reached; it only spares the
        // method from needing a return value.
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withOwner(fl instance) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withValue(Object visitor) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withoutBounds() {
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withVisitor(TypeVisitor instance) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withHandler(Object value) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final fl withInstance(Object handler) {
        throwUnsupported();
        throw null;
    }

    public static void throwUnsupported() {
        throw new UnsupportedOperationException("Operation should not be attempted on " + TypeVariableName.class.getName());
    }

    @Override
    public final StringBuilder appendName(StringBuilder sb) {
        // Positions are printed one-based: index 0 is printed as "$1" and index 2 as "$3".
        sb.append('$').append(this.index + 1);
        return sb;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        appendName(sb);
        return sb.toString();
    }
}
