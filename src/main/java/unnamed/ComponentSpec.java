/*
 * Holds input entries, output entries and filters, replacing any null array with a shared empty
 * one. Because of this, callers can read lengths without null checks.
 */
package unnamed;

import java.io.Serializable;

public final class ComponentSpec implements Serializable {
    public static final ObjectUtil[] EMPTY_FILTERS;
    public static final ComponentEntry[] EMPTY_INPUTS;
    public final ObjectUtil[] filters;
    public final ComponentEntry[] inputs;
    public final ComponentEntry[] outputs;

    static {
        EMPTY_FILTERS = new ObjectUtil[]{};
        EMPTY_INPUTS = new ComponentEntry[]{};
    }

    public ComponentSpec(ComponentEntry[] inputs, ComponentEntry[] outputs, ObjectUtil[] filters) {
        // Outputs share EMPTY_INPUTS as their empty default, so with null inputs and outputs both
        // fields point to the same zero-length array.
        this.inputs = inputs != null ? inputs : EMPTY_INPUTS;
        this.outputs = outputs != null ? outputs : EMPTY_INPUTS;
        this.filters = filters != null ? filters : EMPTY_FILTERS;
    }

    public final boolean hasFilters() {
        // False for both null and empty filters, since null was replaced by EMPTY_FILTERS.
        return this.filters.length > 0;
    }

    public final FilterMatcher toMatcher() {
        // Builds a new FilterMatcher on every call, passing the same filters array.
        return new FilterMatcher(this.filters);
    }
}
