package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the program in its host, Robolectric, with the stand-in core
 * (standin.core.Core) in place of the vendor's native core and server.
 *
 * <pre>
 * mvn -B -o test -Dtest=StartApp [-Dsteps=FILE] [-Dstart.out=DIR]
 * </pre>
 *
 * It launches the app from its manifest (UmWLApp, then the launcher activity), follows the
 * activities it starts, and writes each screen's visible texts and a PNG into DIR (default
 * target/start). The optional steps files (several: comma-separated, run in turn) hold one step a line ('#' starts a comment):
 * {@code tap <id name or shown text>}, {@code type <id name or hint> <text>}, {@code back},
 * {@code wait <seconds>}. A screen is written after the launch and after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        File out = new File(System.getProperty("start.out", System.getProperty("build.dir", "target") + "/start"));
        List<String> steps = new ArrayList<>();
        String file = System.getProperty("steps");
        if (file != null && !file.isEmpty()) {
            for (String f : file.split(",")) {
                steps.addAll(Files.readAllLines(new File(f).toPath(), StandardCharsets.UTF_8));
            }
        }
        Host host = Host.launch(out);
        host.snapshot();
        for (String line : steps) {
            if (host.step(line)) {
                host.snapshot();
            }
        }
    }
}
