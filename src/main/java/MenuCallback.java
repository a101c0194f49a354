/**
 * Receives a menu's outcomes: chosen items, closing, and the picks made in font, document, color,
 * file, save-as and dialog screens.
 */
interface MenuCallback {

    void onItemChosen(TreeNode item);

    void closeMenu();

    void onFontChosen(int index);

    void onDocumentChosen(int index);

    void onColorsChosen(int colors[]);

    void onFileChosen(String path, String file, String name);

    void onSaveAsChosen(String path, String file);

    void onDialogClosed(int button, String title, String hint);
}
