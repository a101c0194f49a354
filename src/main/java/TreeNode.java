/**
 * Builds a menu tree in which each node registers with its parent on construction, taking the next
 * index and adding its span to the parent's extent. A "_" label makes a disabled one-pixel
 * separator; other children span AppUtil.unit, and the parent's width grows to fit its widest
 * child label. next and previous step among siblings by index, optionally wrapping. A contiguous
 * run of type 2 siblings acts as a radio group kept by setSelected, while type 1 nodes take any
 * value.
 */
class TreeNode {
    int type;
    int childCount;
    /**
     * Sum of the spans of all children.
     */
    int extent;
    TreeNode[] children = new TreeNode[0];
    String label;
    String hint;
    int width;
    boolean enabled;
    TreeNode parent;
    boolean selected;
    boolean expanded;
    int index;
    int span;

    TreeNode(String text, TreeNode up, int kind, String hintText) {
        boolean inverted = AppUtil.inverted;
        AppUtil.reset();
        label = text;
        hint = hintText;
        width = 0;
        enabled = true;
        type = kind;
        if (up != null) {
            if (label.equals("_")) {
                span = 1;
                enabled = false;
                if (inverted) {
                    span = AppUtil.unit;
                }
            } else {
                span = AppUtil.unit;
            }
            up.extent = up.extent + span;
            index = up.childCount;
            up.addChild(this);
            up.childCount = up.childCount + 1;
        }
        parent = up;
        // the first node of a run of type 2 siblings starts out selected
        if (type == 2) {
            // A type 2 node right after a sibling of another type starts a new run.
            if (previous(false) != null && previous(false).type != 2) {
                selected = true;
                if (!inverted) {
                    return;
                }
            }
        }
        if (type == 2) {
            if (previous(false) == null) {
                selected = true;
            }
        }
    }

    TreeNode next(boolean wrap) {
        // Needs a non-null parent; the last child wraps to the first only when wrap is set.
        if (index == (parent.childCount - 1)) {
            if (wrap) {
                return parent.children[0];
            } else {
                return null;
            }
        } else {
            return parent.children[index + 1];
        }
    }

    TreeNode previous(boolean wrap) {
        if (index == 0) {
            if (wrap) {
                return parent.children[parent.childCount - 1];
            } else {
                return null;
            }
        } else {
            return parent.children[index - 1];
        }
    }

    private void addChild(TreeNode node) {
        // Example: a 30-pixel label on width 0 sets width 42; a 31-pixel label then gives 41, not
        // over 42, so width stays.
        if ((AppUtil.stringWidth(node.label) + 10) > width) {
            width = AppUtil.stringWidth(node.label) + 12;
        }
        children = (TreeNode[])AppUtil.growArray(children, children.length + 1);
        children[children.length - 1] = node;
    }

    void setSelected(boolean value) {
        boolean inverted = AppUtil.inverted;
        if (type == 2) {
            // A type 2 node is never deselected directly; it loses selection only when a neighbour
            // in its run is selected.
            if (!value) {
                return;
            }
            // deselect the neighbouring type 2 siblings on both sides
            TreeNode cursor = this;
            while (true) {
                cursor = cursor.next(false);
                // The walk stops at the end or at the first non-type-2 sibling, so only the
                // contiguous run is cleared.
                if ((cursor == null) || (cursor == this) || (cursor.type != 2)) {
                    break;
                }
                cursor.selected = false;
                if (inverted) {
                    break;
                }
            }
            cursor = this;
            while (true) {
                cursor = cursor.previous(false);
                if ((cursor == null) || (cursor == this) || (cursor.type != 2)) {
                    break;
                }
                cursor.selected = false;
                if (inverted) {
                    break;
                }
            }
            selected = true;
            if (!inverted) {
                return;
            }
        }
        if (type == 1) {
            // Type 1 nodes take the value as given, without affecting siblings.
            selected = value;
        }
    }
}
