package app.endpoint;

/**
 * Something that holds listeners or cached state and drops them on clear().
 */
public interface Clearable {
    void clear();
}
