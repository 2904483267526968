/*
 * A tree node that holds TlvItem entries and child nodes in two lists. When a field has been set
 * to null, its getter returns a new empty list, so anything added to that list is not kept.
 */
package app.common.tlv;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    public List<TlvItem> items = new ArrayList<>(10);

    public List<TreeNode> children = new ArrayList<>(10);

    public List<TreeNode> getChildren() {
        if (this.children == null) {
            return new ArrayList<>(10);
        }
        return this.children;
    }

    public List<TlvItem> getItems() {
        if (this.items == null) {
            return new ArrayList<>(10);
        }
        return this.items;
    }
}
