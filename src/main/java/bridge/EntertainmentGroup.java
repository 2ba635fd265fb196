/*
 * An immutable value. Since toString gives only the name, two groups with equal names look alike
 * in the list and only the id tells them apart.
 */
package bridge;

/**
 * An entertainment group of a bridge: its name and the id the bridge gave it.
 */
public class EntertainmentGroup {
    private final String name;
    private final String id;

    public EntertainmentGroup(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Shown in the group list.
     */
    @Override
    public String toString() {
        return name;
    }
}
