/*
 * Callbacks for a selected page by position and a selected file.
 */
package app.files;

import app.model.File2;

public interface PageListener {
    void onPageSelected2(int position, String pageMap);
    void onFileSelected(String source, String data, File2 file);
}
