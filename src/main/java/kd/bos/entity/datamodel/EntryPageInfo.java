package kd.bos.entity.datamodel;

/**
 * The page of an entry a view shows.
 */
public class EntryPageInfo {

    private final int startRowIndex;

    public EntryPageInfo(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }
}
