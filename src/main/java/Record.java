/**
 * Plain holder of title, subtitle and value strings for an EditorCanvas.
 */
class Record {
    String title;
    String subtitle;
    String value;
    private final EditorCanvas owner;

    Record(EditorCanvas parent) {
        owner = parent;
    }
}
