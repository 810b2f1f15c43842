/**
 * A node of the split view: a folder for a file, or one page of it (zero-based index).
 */
public class EssexTreeCellVal {
    public boolean isFolder;
    private String name;
    private String fullName;
    private int page;

    public EssexTreeCellVal(String name, boolean isFolder) {
        this(name, null, -1, isFolder);
    }

    public EssexTreeCellVal(String name, String fullName, int page, boolean isFolder) {
        this.name = name;
        this.fullName = fullName;
        this.page = page;
        this.isFolder = isFolder;
    }

    public String getFullName() {
        return fullName;
    }

    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        return name;
    }
}
