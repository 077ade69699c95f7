package fileimport.view;

/**
 * Receives the text entered for a page element (the content of a text annotation).
 */
public interface PageDetails {
    void onResult(String text);
}
