/*
 * Matches values against a ComponentSpec's filters: a value matches when it equals one of them.
 */
package unnamed;

public final class FilterMatcher {
    public final ObjectUtil[] filters;

    public FilterMatcher(ObjectUtil[] filters) {
        this.filters = filters;
    }

    public final boolean matches(Object value) {
        return ArrayHelper.contains(this.filters, value);
    }
}
