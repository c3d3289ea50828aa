/*
 * One input or output of a ComponentSpec, by name.
 */
package unnamed;

import java.io.Serializable;

public final class ComponentEntry implements Serializable {
    public final String name;

    public ComponentEntry(String name) {
        this.name = name;
    }
}
