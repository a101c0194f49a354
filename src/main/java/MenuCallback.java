/**
 * MenuRenderer calls only onItemChosen and closeMenu on its listener.
 */
interface MenuCallback {

    void onItemChosen(TreeNode item);

    void closeMenu();

    void onKeyPressed(int key);

    void onIndexChanged(int index);

    void onIndexesSelected(int indexes[]);

    void onDetailsEntered(String name, String description, String caption);

    void onNameEntered(String name, String caption);

    void onItemAction(int action, String name, String value);
}
