package fileimport.view;

/**
 * Receives a text the user picked or entered (a date, an image path...).
 */
public interface StringCallback {
    void onResult(String text);
}
