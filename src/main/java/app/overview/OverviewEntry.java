/*
 * Holds one overview row: an integer id, the search item it shows and its title, with a checked
 * flag.
 */
package app.overview;

import app.binder.SearchService;

public class OverviewEntry {
    private int id;
    private SearchService.SearchItem entity;
    private String title;
    private boolean checked;

    public SearchService.SearchItem getEntity() {
        return entity;
    }

    public String getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    /**
     * Leaves checked at its default false; the four-argument constructor sets it explicitly.
     */
    public OverviewEntry(int id, SearchService.SearchItem entity, String title) {
        this.id = id;
        this.entity = entity;
        this.title = title;
    }

    public OverviewEntry(int id, SearchService.SearchItem entity, String title, boolean checked) {
        this.id = id;
        this.entity = entity;
        this.title = title;
        this.checked = checked;
    }
}
