package app.files;

import android.text.TextUtils;

import app.model.Board;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageSorter {
    private FileListAdapter.SortField sortBy;
    private FileListAdapter.SortOrder order;
    private Comparator<PageItem> comparator = new Comparator<PageItem>() {
        @Override
        public int compare(PageItem o1, PageItem o2) {
            if (sortBy == FileListAdapter.SortField.NAME) {
                return compareByName(o1, o2);
            } else if (sortBy == FileListAdapter.SortField.TYPE) {
                return compareByType(o1, o2);
            } else {
                return compareDefault(o1, o2);
            }
        }
    };

    public PageSorter(Board board) {
    }

    /**
     * Compare two page items considering selected & pinned states.
     *
     * @param o1 first page item
     * @param o2 second page item
     * @return negative integer, zero or positive integer for less than,
     *         equal to or greater than the specified object.
     */
    private int compareWithPriority(PageItem o1, PageItem o2, FileListAdapter.SortField sortBy) {
        // Pinned outranks selected; items sharing the same state fall through to the next rule.
        if (o1.isPinned() != o2.isPinned()) return o1.isPinned() ? -1 : 1;

        if (o1.isSelected() != o2.isSelected()) return o1.isSelected() ? -1 : 1;

        return compareContent(o1, o2, sortBy);
    }

    /**
     * Compare two page items in content. One that is page/folder/binder ranks higher than
     * regular file.
     * @return negative integer, zero or positive integer for less than,
     *         equal to or greater than the specified object.
     */
    private int compareContent(PageItem o1, PageItem o2, FileListAdapter.SortField sortBy) {
        // Containers rank ahead of non-containers; two non-containers compare equal here.
        if (o1.isContainer()) {
            // o2 is not a container
            if (!o2.isContainer()) return -1;
            else return compareByField(o1, o2, sortBy);
        } else {
            // o2 is a container
            if (o2.isContainer()) return 1;
        }
        return 0;
    }

    private int compareByField(PageItem o1, PageItem o2, FileListAdapter.SortField sortBy) {
        switch (sortBy) {
            case NAME:
                String name1 = o1.getDisplayName();
                String name2 = o2.getDisplayName();
                // An empty name on either side makes the pair compare equal.
                if (TextUtils.isEmpty(name1) || TextUtils.isEmpty(name2)) return 0;
                int nameCompared = name1.compareToIgnoreCase(name2);
                if (nameCompared != 0) {
                    // Descending order negates the case-insensitive result, e.g. "a" vs "B" gives
                    // negative in ASC and positive otherwise.
                    return order == FileListAdapter.SortOrder.ASC ? nameCompared : -nameCompared;
                } else {
                    // both files with the same name, then sort by default order
                    return compareDefault(o1, o2);
                }
            case DATE:
                long date1 = o1.getDate();
                long date2 = o2.getDate();
                if (date1 < date2) {
                    // Any order other than ASC sorts dates newest first.
                    return order == FileListAdapter.SortOrder.ASC ? -1 : 1;
                }
                else if (date1 > date2) {
                    return order == FileListAdapter.SortOrder.ASC ? 1 : -1;
                }
        }
        return 0;
    }

    /**
     * Set sort field and sort order.
     * @param sortBy sort field
     * @param order sort order
     */
    public void setSortOrder(FileListAdapter.SortField sortBy, FileListAdapter.SortOrder order) {
        this.sortBy = sortBy;
        this.order = order;
    }

    /**
     * Sort the given page list.
     * @param pages the list to be sorted
     */
    public void sort(List<PageItem> pages) {
        // The comparator reads the current sortBy and order, so setSortOrder must be called before
        // sorting; a null sortBy falls to the default order.
        Collections.sort(pages, comparator);
    }

    public int compareDefault(PageItem o1, PageItem o2) {
        // both files are local
        if (o1.isLocal() && o2.isLocal()) {
            // Local pairs first go through pinned, selected and container ranking by date.
            int compared = compareWithPriority(o1, o2, FileListAdapter.SortField.DATE);
            if (compared != 0 || o1.isContainer()) return compared;
        }

        if (o1.isLocal()) {
            // A local item sorts after any container.
            if (o2.isContainer()) return 1;
            else {
                // both local
                if (o2.isLocal()) {
                    return compareByField(o1, o2, FileListAdapter.SortField.DATE);
                }
                // o1 is local, o2 is title only
                else if (o2.isTitleOnly()) {
                    return -1;
                }
                // o1 is local, o2 is normal file
                else {
                    return -1;
                }
            }
        } else {
            // o1 is title only
            if (o1.isTitleOnly()) {
                // Title rows sort after local items and before any other non-local item.
                if (o2.isLocal()) return 1;
                else return o2.isTitleOnly() ? 0 : -1;
            } else {
                // o2 is local or title only
                if (o2.isLocal() || o2.isTitleOnly()) return 1;
                else {
                    long date1 = o1.getDate();
                    long date2 = o2.getDate();
                    if (date1 < date2) {
                        return order == FileListAdapter.SortOrder.ASC ? -1 : 1;
                    }
                    else if (date1 > date2) {
                        return order == FileListAdapter.SortOrder.ASC ? 1 : -1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Compare two pages by their name. If the name is empty or the compared names equal,
     * compare the pages in default order. Negative integer is returned if o1 less than o2, return
     * zero if equal, otherwise positive integer.
     * @param o1 first page
     * @param o2 second page
     * @return negative integer, zero or positive integer for less than,
     *         equal to or greater than the specified object.
     */
    public int compareByName(PageItem o1, PageItem o2) {
        // both files are local
        if (o1.isLocal() && o2.isLocal()) {
            int compared = compareWithPriority(o1, o2, FileListAdapter.SortField.NAME);
            if (compared != 0 || o1.isContainer()) return compared;
        }

        if (o1.isLocal()) {
            if (o2.isContainer()) return 1;
            else {
                // both local
                if (o2.isLocal()) {
                    int compared = compareByField(o1, o2, FileListAdapter.SortField.NAME);
                    return compared;
                }
                // A local item ranks ahead of any non-local item.
                return -1;
            }
        } else {
            // o1 is title only
            if (o1.isTitleOnly()) {
                if (o2.isLocal()) return 1;
                else return o2.isTitleOnly() ? 0 : -1;
            } else {
                // o2 is local or title only
                if (o2.isLocal() || o2.isTitleOnly()) return 1;
                else {
                    String name1 = o1.getDisplayName();
                    String name2 = o2.getDisplayName();
                    if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                        int nameCompared = name1.compareToIgnoreCase(name2);
                        if (nameCompared != 0) {
                            return order == FileListAdapter.SortOrder.ASC ? nameCompared : -nameCompared;
                        }
                    }
                    // empty or same names, then sort by default order
                    return compareDefault(o1, o2);
                }
            }
        }
    }

    /**
     * Compare two pages by their type. If the types are equal, compare them
     * in default order instead.
     * @param o1 first page
     * @param o2 second page
     * @return negative integer, zero or positive integer for less than,
     *         equal to or greater than the specified object.
     */
    public int compareByType(PageItem o1, PageItem o2) {
        // both files are local
        if (o1.isLocal() && o2.isLocal()) {
            int compared = compareWithPriority(o1, o2, FileListAdapter.SortField.TYPE);
            if (compared != 0) return compared;
        }

        if (o1.isLocal()) {
                // both local
                if (o2.isLocal()) {
                    // Local items ignore the type and use the default order.
                    return compareDefault(o1, o2);
                }
                // o1 is local, o2 is normal file
                else {
                    return -1;
                }
        } else {
            // o1 is title only
            if (o1.isTitleOnly()) {
                if (o2.isLocal()) return 1;
                else return o2.isTitleOnly() ? 0 : -1;
            } else {
                // o2 is local or title only
                if (o2.isLocal() || o2.isTitleOnly()) return 1;
                else {
                    String type1 = o1.getTypeName();
                    String type2 = o2.getTypeName();
                    // Type names default to "UNKNOWN", so only a file whose helper returns empty
                    // skips this comparison.
                    if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(type2)) {
                        int nameCompared = type1.compareToIgnoreCase(type2);
                        if (nameCompared != 0) {
                            return order == FileListAdapter.SortOrder.ASC ? nameCompared : -nameCompared;
                        }
                    }
                    // empty or same types, then sort by default
                    return compareDefault(o1, o2);
                }
            }
        }
    }
}
