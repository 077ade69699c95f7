/*
 * Persists and loads annotation tool lists, with a Context given through initialize and dropped by
 * release.
 */
package annotation.tools;

import android.content.Context;

import java.util.List;

public interface AnnotationToolStore {
    void save2(List<AnnotationTool> list);

    void release();

    List<AnnotationTool> load();

    void initialize(Context context);
}
