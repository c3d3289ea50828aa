/*
 * A placeholder type that stands only for a numbered type variable and prints as "$" plus its
 * one-based position. Every method that would derive a new type from it throws
 * UnsupportedOperationException.
 */
package unnamed;

public final class TypeVariableName extends AbstractTypeDescription {
    public TypeDescription cache;
    public final int index;

    public TypeVariableName(int index) {
        // The bound is Object and the variance is invariant, so the placeholder carries no
        // constraint of its own.
        super(Object.class, Variance.INVARIANT, TypeFlags.defaultFlags(), null, 1, null, null, false);
        this.index = index;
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
    public final TypeDescription parameterize(Class rawType, Variance variance, TypeDescription owner, TypeDescription[] bounds) {
        // throwUnsupported always throws. The following throw is never reached; it only spares the
        // method from needing a return value.
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withOwner(TypeDescription owner) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withValue(Object value) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withoutBounds() {
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withVisitor(TypeVisitor visitor) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withHandler(Object handler) {
        throwUnsupported();
        throw null;
    }

    @Override
    public final TypeDescription withInstance(Object instance) {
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
