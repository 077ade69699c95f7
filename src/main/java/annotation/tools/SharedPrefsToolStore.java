/*
 * Saves tool selections to a shared preferences file as a semicolon-separated id string. It builds
 * the tool list from a static table of default ids 0 to 5, all selected.
 */
package annotation.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SharedPrefsToolStore implements AnnotationToolStore {
    private static final String TAG = "e";
    /**
     * This table is static, so every instance shares it. Each constructor re-puts the same six
     * entries, which leaves the table unchanged.
     */
    private static SparseBooleanArray defaultTools = new SparseBooleanArray();
    private Context context;

    public SharedPrefsToolStore() {
        defaultTools.put(0, true);
        defaultTools.put(1, true);
        defaultTools.put(2, true);
        defaultTools.put(3, true);
        defaultTools.put(4, true);
        defaultTools.put(5, true);
    }

    @Override
    public void save2(List<AnnotationTool> tools) {
        SharedPreferences p = this.context.getSharedPreferences("annotation_tools", 0);
        if (p != null && tools != null) {
            SharedPreferences.Editor editor = p.edit();
            StringBuffer sb = new StringBuffer();
            for (AnnotationTool tool : tools) {
                if (tool.isSelected()) {
                    sb.append(tool.getToolId());
                    sb.append(";");
                }
            }
            Log.d(TAG, "save(), ids = " + sb);
            // Only an empty input list writes -1; a non-empty list with nothing selected writes an
            // empty string. Example: ids 0 and 3 selected gives "0;3;".
            if (tools.isEmpty()) {
                sb.append(-1);
            }
            editor.putString("ids", sb.toString());
            editor.commit();
        }
    }

    @Override
    public void release() {
        this.context = null;
    }

    @Override
    public List<AnnotationTool> load() {
        List<AnnotationTool> tools = new ArrayList<>();
        // get(i) looks up by key while keyAt(i) reads by index; the two agree because the keys are
        // exactly 0 to 5. The saved preference is not read here.
        for (int i = 0; i < defaultTools.size(); i++) {
            if (defaultTools.get(i)) {
                tools.add(new AnnotationTool(defaultTools.keyAt(i), true));
            }
        }
        return tools;
    }

    @Override
    public void initialize(Context context) {
        this.context = context;
    }
}
