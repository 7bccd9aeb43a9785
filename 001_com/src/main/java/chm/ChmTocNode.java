/*
 * Holds one table-of-contents entry for display: a name, a local path, a nesting level and an
 * expanded flag, with toString returning the name. The shared PARENT node uses ".." as its path,
 * and isParent recognizes any node whose local path is "..", not only that instance.
 */
package chm;

import com.android.internal.util.Predicate;

public final class ChmTocNode {
    public static final ChmTocNode PARENT = new ChmTocNode("..", "..", false);
    protected String name;
    protected String local;
    protected boolean expanded;
    protected int level;

    public ChmTocNode() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public ChmTocNode(String name, String path, int level) {
        this.name = name;
        this.local = path;
        this.level = level;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * The third argument is stored as the expanded flag.
     */
    public ChmTocNode(String name, String path, boolean isDirectory) {
        this.name = name;
        this.local = path;
        this.expanded = isDirectory;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public final boolean isParent() {
        return local != null && local.equals("..");
    }

    @Override
    public final String toString() {
        return name;
    }

    public final String getLocal() {
        return local;
    }

    public final String getName() {
        return name;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final int getLevel() {
        return level;
    }
}
