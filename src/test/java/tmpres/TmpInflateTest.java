package tmpres;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
@RunWith(RobolectricTestRunner.class)
public class TmpInflateTest {
    @Test public void all() throws Exception {
        Context c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.belrazo.mepwl.R.style.MXAppTheme);
        int ok = 0, cnf = 0; StringBuilder bad = new StringBuilder(); StringBuilder miss = new StringBuilder();
        for (Field f : com.belrazo.mepwl.R.layout.class.getFields()) {
            try {
                LayoutInflater.from(c).inflate(f.getInt(null), new FrameLayout(c), false);
                ok++;
            } catch (Throwable t) {
                Throwable r = t; while (r.getCause() != null) r = r.getCause();
                if (r instanceof ClassNotFoundException || String.valueOf(r.getMessage()).contains("ClassNotFound") || r instanceof NoClassDefFoundError) { cnf++; miss.append(r.getMessage()).append('\n'); continue; }
                bad.append(f.getName()).append(": ").append(r).append('\n');
            }
        }
        System.out.println("INFLATE ok=" + ok + " classNotFound=" + cnf + "\n" + bad);
        java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/res-cnf.txt"), miss.toString().getBytes());
    }
}
