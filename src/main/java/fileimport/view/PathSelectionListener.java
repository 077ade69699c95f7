/*
 * Callback that receives one selected path as a string.
 */
package fileimport.view;

public interface PathSelectionListener {

    void onSelected(String path);
}
