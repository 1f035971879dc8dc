/*
 * Stand-in for the resources.arsc reader that AppStringListActivity and AppColorListActivity use
 * as a fallback (no served package has this name). One resource of the table: its id, its type
 * name ("string", "color", ...) and its entry name.
 */
package arsc.parser.res.entry;

public class ResourceEntry {
    private final ResId resId;
    private final Type type;
    private final String name;

    public ResourceEntry(int id, String typeName, String name) {
        this.resId = new ResId(id);
        this.type = new Type(typeName);
        this.name = name;
    }

    public ResId getResId() {
        return resId;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public static class ResId {
        public final int id;

        ResId(int id) {
            this.id = id;
        }
    }

    public static class Type {
        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
