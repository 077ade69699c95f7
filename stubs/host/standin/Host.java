package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of the start command: it starts the app's launcher activity the way Android
 * does (the application object comes from the manifest), follows every activity the app starts,
 * finishes or returns a result from, gives the top window focus, and lets the main looper and the
 * background threads run. Taps, typed text and the back key go to the views of the topmost window.
 * {@link #snapshot} writes the visible texts and a PNG of what the screen shows. The device's browser
 * opens the central auth service's pages (Google calendar's sign-in) and follows where they send it.
 */
public final class Host {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Activity parent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, Activity parent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.parent = parent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The device's browser (its package and activity names only: {@link #start} runs the pages it opens). */
    private static final ComponentName BROWSER = new ComponentName("standin.browser", "standin.browser.Browser");

    private final Application app;
    private final List<Screen> stack = new ArrayList<>();
    private final File out;
    private int shots;
    private String lastToast;

    private Host(File out) {
        this.app = RuntimeEnvironment.getApplication();
        this.out = out;
    }

    /** Starts the launcher activity named in the manifest, as tapping the app's icon does. */
    public static Host launch(File out) {
        Host h = new Host(out);
        // Android creates the manifest's content providers when the process starts (androidx.startup's one
        // attaches ProcessLifecycleOwner, which tells the app when it is in the foreground);
        // Robolectric creates one only when it is first asked for.
        try {
            for (ProviderInfo p : h.app.getPackageManager().getPackageInfo(h.app.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
                Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(h.app.getPackageName());
        List<ResolveInfo> found = h.app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        // The device's browser (Robolectric has none), for the central auth service's pages the app opens in it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        web.addDataAuthority(Uri.parse(com.talmelor.central.auth.OAuthViewModel.OAuthViewModelCompanion.getAUTHORIZE_URL()).getHost(), null);
        shadowOf(h.app.getPackageManager()).addActivityIfNotPresent(BROWSER);
        shadowOf(h.app.getPackageManager()).addIntentFilterForActivity(BROWSER, web);
        main.setClassName(h.app.getPackageName(), found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        h.start(main, null, 0);
        h.settle();
        // The org's web server beside the core, for the app's HTTPS calls (standin.core.WebServer).
        standin.core.WebServer.start();
        return h;
    }

    /**
     * Launches the app and signs in with the stand-in's account by the steps of login.steps, as a
     * person would: the start of every test that needs a signed-in user.
     */
    public static Host signedIn(File out) {
        return signedIn(out, "stubs/host/standin/login.steps");
    }

    /** Launches the app and signs in by the given steps file (client-login.steps: the org's client). */
    public static Host signedIn(File out, String stepsFile) {
        Host h = launch(out);
        try {
            for (String line : Files.readAllLines(new File(stepsFile).toPath(),
                    StandardCharsets.UTF_8)) {
                h.step(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return h;
    }

    /**
     * Runs one step of a steps file: {@code tap <target>}, {@code hold <target>} (a long press), {@code type <target> <text>}, {@code back}
     * or {@code wait <seconds>}; false for a blank line or a comment.
     */
    public boolean step(String line) {
        String step = line.trim();
        if (step.isEmpty() || step.startsWith("#")) {
            return false;
        }
        String[] w = step.split("\\s+", 3);
        switch (w[0]) {
            case "tap":
                tap(step.substring(4).trim());
                break;
            case "type":
                type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "hold":
                hold(step.substring(5).trim());
                break;
            case "back":
                back();
                break;
            case "wait":
                waitFor(Double.parseDouble(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        return true;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    private void start(Intent intent, Activity parent, int requestCode) {
        String name;
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            name = cn.getClassName();
        } else {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                System.out.println("[start] no activity handles " + intent);
                return;
            }
            name = ri.activityInfo.name;
        }
        if (BROWSER.getClassName().equals(name)) {
            // The browser runs the page (Integrations.authorizeInBrowser), which sends it on to the app.
            String next = standin.core.Integrations.authorizeInBrowser(intent.getDataString());
            System.out.println("[browser] " + intent.getData().getHost() + (next == null ? "" : " -> " + Uri.parse(next).getScheme()));
            if (next != null) {
                start(new Intent(Intent.ACTION_VIEW, Uri.parse(next)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, 0);
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] activity class not in the build: " + name);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!stack.isEmpty()) {
                finishTop(false);
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == cls) {
                    while (stack.size() > i) {
                        finishTop(false);
                    }
                    break;
                }
            }
        }
        if (isSingleTask(cls)) {
            // The manifest's singleTask: the one in the task takes the intent, those above it finish.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == cls && !stack.get(i).activity().isFinishing()) {
                    boolean onTop = i == stack.size() - 1;
                    while (stack.size() > i + 1) {
                        finishTop(false);
                    }
                    System.out.println("[start] " + name + " (in the task: new intent)");
                    if (onTop) {
                        current().controller.newIntent(new Intent(intent));
                    } else {
                        current().controller.restart().newIntent(new Intent(intent))
                                .resume().topActivityResumed(true).windowFocusChanged(true);
                    }
                    return;
                }
            }
        }
        Activity below = top();
        if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && below != null && below.getClass() == cls) {
            // Single top: the activity on top takes the intent (onNewIntent), no second one starts.
            System.out.println("[start] " + name + " (on top: new intent)");
            current().controller.newIntent(new Intent(intent));
            return;
        }
        if (below != null) {
            current().controller.windowFocusChanged(false).pause();
        }
        System.out.println("[start] " + name);
        // Built on a copy: building names the class in the intent, and an intent resolved by its
        // filters (a link) must stay as it was started, for the result that goes back on finish.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, new Intent(intent));
        stack.add(new Screen(c, intent, parent, requestCode));
        c.setup();
        if (ShadowChoreographer.isPaused()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());  // its first frame attaches its window
        }
        c.windowFocusChanged(true);
        if (below != null) {
            ActivityController<? extends Activity> bc = find(below).controller;
            bc.stop();
        }
    }

    /** Whether the manifest starts the activity singleTask (one instance, which takes new intents). */
    private boolean isSingleTask(Class<? extends Activity> cls) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Screen current() {
        return stack.get(stack.size() - 1);
    }

    private Screen find(Activity a) {
        for (Screen s : stack) {
            if (s.activity() == a) {
                return s;
            }
        }
        return null;
    }

    private void finishTop(boolean resumeBelow) {
        Screen s = stack.remove(stack.size() - 1);
        Activity a = s.activity();
        System.out.println("[finish] " + a.getClass().getName());
        s.controller.windowFocusChanged(false).pause().stop().destroy();
        ShadowActivity sa = shadowOf(a);
        if (s.parent != null && find(s.parent) != null) {
            // To the activity that started it, with its request code (two pages of one activity class started
            // for results have equal intents, which Robolectric's receiveResult cannot tell apart).
            shadowOf(s.parent).internalCallDispatchActivityResult(null, s.requestCode, sa.getResultCode(), sa.getResultIntent());
        }
        if (resumeBelow && !stack.isEmpty()) {
            current().controller.restart().resume().topActivityResumed(true).windowFocusChanged(true);
        }
    }

    /** Starts what the app asked to start and drops what it finished; true when anything moved. */
    private boolean follow() {
        boolean moved = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i < stack.size() && stack.get(i).activity().isFinishing()) {
                if (i == stack.size() - 1) {
                    finishTop(true);
                } else {
                    Screen s = stack.remove(i);
                    System.out.println("[finish] " + s.activity().getClass().getName());
                    s.controller.destroy();
                }
                moved = true;
            }
        }
        // Robolectric hands out the newest first; Android starts them in the order the app asked.
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        for (Intent next : started) {
            Activity parent = null;
            int requestCode = 0;
            // Robolectric keeps one list of started-for-result intents for all activities: the
            // one that asked is the top one (the screen the user works in), not the first found.
            for (int k = stack.size() - 1; k >= 0 && parent == null; k--) {
                Screen s = stack.get(k);
                ShadowActivity.IntentForResult r = shadowOf(s.activity()).peekNextStartedActivityForResult();
                if (r != null && r.intent.filterEquals(next)) {
                    requestCode = shadowOf(s.activity()).getNextStartedActivityForResult().requestCode;
                    parent = s.activity();
                }
            }
            start(next, parent, requestCode);
            moved = true;
        }
        return moved;
    }

    /**
     * Lets the app run until it is quiet: the main looper (with its clock) and the background
     * threads go on for up to {@code maxMillis} of real time, but never for less than that time on
     * the app's clock (a slow or busy machine's turns take longer), and the started and finished
     * activities are followed.
     */
    public void settle(long maxMillis) {
        byClock(() -> settleByClock(maxMillis));
    }

    /**
     * Runs {@code r} with the frames drawn as the main looper's clock moves on, as a device's are, not on
     * demand: an animation that restarts itself for ever (the client dashboard's call pulse) then holds no
     * idling. A frame asked for meanwhile comes on the clock's next move.
     */
    private static void byClock(Runnable r) {
        ShadowChoreographer.setPaused(true);
        try {
            r.run();
        } finally {
            ShadowChoreographer.setPaused(false);
            if (ShadowChoreographer.getNextVsyncTimeNanos() != 0) {
                ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            }
        }
    }

    private void settleByClock(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;
        for (long turn = 0; (System.currentTimeMillis() < end || turn < maxMillis / 100) && quiet < 8; turn++) {
            boolean moved = follow();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (View root : windows()) {
                frame(root);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            quiet = moved || busy ? 0 : quiet + 1;
        }
        follow();
    }

    public void settle() {
        settle(15000);
    }

    /**
     * A frame's drawing moves the shown views' own scrolling on (a pager turning to the tab's page), and redraws a
     * picture that asks to be (a loaded picture's fade-in, which runs as it is drawn), as a device's frames do.
     */
    private static void frame(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        v.computeScroll();
        if (v instanceof ImageView && v.isDirty() && v.getWidth() > 0 && v.getHeight() > 0) {
            Picture frame = new Picture();
            v.draw(frame.beginRecording(v.getWidth(), v.getHeight()));
            frame.endRecording();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            frame(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Lets the given time pass on the app's clock and in real time: each turn moves the main
     * looper's clock on by the real time that passed since the last, however slow the machine,
     * until the given time has passed on it (a slow turn does not move it past that).
     */
    public void waitFor(double seconds) {
        long last = System.currentTimeMillis();
        long end = last + (long) (seconds * 1000);
        long left = end - last;
        while (last < end) {
            follow();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            long step = Math.min(now - last, left);
            byClock(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)));
            left -= step;
            last = now;
        }
        settle();
    }

    /**
     * The user leaves the app (the home key) for the given time and comes back to it (its icon or
     * the recent apps): the top activity stops, and then restarts.
     */
    public void away(double seconds) {
        Screen s = current();
        s.controller.windowFocusChanged(false).pause().stop();
        waitFor(seconds);
        s.controller.restart().resume().topActivityResumed(true).windowFocusChanged(true);
        settle();
    }

    /** The window roots on screen, bottom first: the top activity's window, then its dialogs. */
    private List<View> windows() {
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"),
                "getInstance");
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
        List<View> shown = new ArrayList<>();
        Activity top = top();
        for (View v : roots) {
            boolean otherActivity = false;
            // A stopped activity's dialogs are hidden with its window (they carry its token).
            Object token = v.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) v.getLayoutParams()).token : null;
            for (Screen s : stack) {
                if (s.activity() != top && (s.activity().getWindow().peekDecorView() == v
                        || token != null && token == s.activity().getWindow().getAttributes().token)) {
                    otherActivity = true;
                }
            }
            if (!otherActivity && v.getVisibility() == View.VISIBLE) {
                shown.add(v);
            }
        }
        // Drawn in the window manager's order: application windows under their dialogs and panels.
        shown.sort((a, b) -> Integer.compare(layer(a), layer(b)));
        return shown;
    }

    private static int layer(View root) {
        return root.getLayoutParams() instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) root.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0 : 1;
    }

    private View findTarget(String target, boolean editable) {
        List<View> roots = windows();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            search(roots.get(i), target, id, editable, found);
        }
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no view \"" + target + "\" on screen; it shows: " + texts());
        }
        // Of views that match alike, the one a person sees (then one with a size, which scrolling brings into sight).
        Rect shown = new Rect();
        for (View v : found) {
            if (v.getGlobalVisibleRect(shown) && shown.intersect(0, 0, v.getRootView().getWidth(), v.getRootView().getHeight())) {
                return v;
            }
        }
        for (View v : found) {
            if (v.getWidth() > 0 && v.getHeight() > 0) {
                return v;
            }
        }
        return found.get(0);
    }

    private static View search(View v, String target, int id, boolean editable) {
        List<View> found = new ArrayList<>();
        search(v, target, id, editable, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void search(View v, String target, int id, boolean editable, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                search(g.getChildAt(i), target, id, editable, found);
            }
        }
        boolean idMatch = id != 0 && v.getId() == id;
        boolean textMatch = false;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            textMatch = target.contentEquals(t.getText()) || (t.getHint() != null && target.contentEquals(t.getHint()));
        }
        if (!textMatch && v.getContentDescription() != null) {
            textMatch = target.contentEquals(v.getContentDescription());
        }
        if ((idMatch || textMatch) && (!editable || v instanceof EditText)) {
            found.add(v);
        }
    }

    /**
     * Taps a view given by its id name or by the text (or hint, or description) it shows, as a finger
     * does: the view is scrolled into sight where a list or scroll view holds it further on, then the
     * screen is pressed at the centre of what shows of it, and the window's own touch handling decides
     * what takes the tap (a disabled control takes none; a view above it takes it instead).
     */
    public void tap(String target) {
        View v = reach(target, false);
        System.out.println("[tap] " + target);
        press(v, target, false);
        settle();
    }

    /** The view given as for {@link #tap}, scrolled into sight (its list scrolled to it where it is not bound yet). */
    private View reach(String target, boolean editable) {
        View v;
        try {
            v = findTarget(target, editable);
        } catch (IllegalArgumentException e) {
            // Not in view: a list on screen that holds it is scrolled to it first, as a finger would.
            List<View> roots = windows();
            boolean scrolled = false;
            for (int i = roots.size() - 1; i >= 0 && !scrolled; i--) {
                scrolled = scrollTo(roots.get(i), target);
            }
            if (!scrolled) {
                throw e;
            }
            settle();
            v = findTarget(target, editable);
        }
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            // Its scroll views and lists bring it into sight, as a finger scrolls to it.
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            settle();
        }
        return v;
    }

    /**
     * Presses the screen at the centre of what shows of the view, down and up (held for a long press
     * when {@code hold}), through the root of the window that the finger meets there. A view with no
     * size on the screen, clipped away, or outside the window fails the step.
     */
    private void press(View v, String target, boolean hold) {
        Rect shown = new Rect();
        View root = v.getRootView();
        if (v.getWidth() == 0 || v.getHeight() == 0 || !v.getGlobalVisibleRect(shown)
                || !shown.intersect(0, 0, root.getWidth(), root.getHeight()) || shown.isEmpty()) {
            throw new IllegalStateException("\"" + target + "\" has no size on the screen (" + v.getWidth() + " x "
                    + v.getHeight() + " px" + (v.getWidth() > 0 && v.getHeight() > 0 ? ", clipped away or outside the window" : "")
                    + "): no finger can reach it; the screen shows: " + texts());
        }
        int[] at = origin(root);
        int x = at[0] + shown.centerX();
        int y = at[1] + shown.centerY();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        if (x < 0 || y < 0 || x >= dm.widthPixels || y >= dm.heightPixels) {
            throw new IllegalStateException("\"" + target + "\" lies outside the screen, at " + x + ", " + y);
        }
        // The finger meets the uppermost window there: one that holds the point, or a modal one above.
        View window = root;
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0 && roots.get(i) != root; i--) {
            View w = roots.get(i);
            int[] o = origin(w);
            int flags = w.getLayoutParams() instanceof WindowManager.LayoutParams
                    ? ((WindowManager.LayoutParams) w.getLayoutParams()).flags : 0;
            boolean inside = x >= o[0] && y >= o[1] && x < o[0] + w.getWidth() && y < o[1] + w.getHeight();
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0 && (inside || modal)) {
                window = w;
                System.out.println("[press] " + target + ": another window lies over it and takes the touch");
                break;
            }
        }
        int[] o = origin(window);
        float wx = x - o[0];
        float wy = y - o[1];
        if (window == root) {
            View hit = hit(root, wx, wy);
            if (hit != null && !related(hit, v)) {
                System.out.println("[press] " + target + ": lands on " + describe(hit) + ", which lies over it");
            }
        }
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, wx, wy, 0));
        byClock(() -> {
            if (hold) {
                // The finger stays down while the clock moves on frame by frame, as a device's does: a frame the press
                // asked for (its traversal's barrier holds back the view's tap and long-press checks) comes when it is
                // due, not at the hold's end, after which the long press came too late.
                for (long t = 0; t < ViewConfiguration.getLongPressTimeout() + 100; t += ShadowChoreographer.getFrameDelay().toMillis()) {
                    shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
                }
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        });
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, wx, wy, 0));
    }

    /** Where the window's root stands on the screen, as the window manager places it. */
    private int[] origin(View root) {
        WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
                ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
        if (lp == null || lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
            return new int[] {0, 0};
        }
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        return new int[] {(dm.widthPixels - root.getWidth()) / 2,
                vertical == Gravity.BOTTOM ? dm.heightPixels - root.getHeight()
                        : vertical == Gravity.TOP ? 0 : (dm.heightPixels - root.getHeight()) / 2};
    }

    /** The deepest clickable view under the point, in the order the window hands touches down (uppermost first). */
    private static View hit(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            List<View> children = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) {
                children.add(g.getChildAt(i));
            }
            children.sort((a, b) -> Float.compare(b.getZ(), a.getZ()));
            for (int i = 0; i < children.size(); i++) {
                // Among equal heights, the one drawn last is met first.
                int k = i;
                while (k + 1 < children.size() && children.get(k + 1).getZ() == children.get(i).getZ()) {
                    k++;
                }
                for (int j = k; j >= i; j--) {
                    View c = children.get(j);
                    View found = hit(c, x + g.getScrollX() - c.getLeft() - c.getTranslationX(),
                            y + g.getScrollY() - c.getTop() - c.getTranslationY());
                    if (found != null) {
                        return found;
                    }
                }
                i = k;
            }
        }
        return v.isClickable() || v.isLongClickable() ? v : null;
    }

    private static boolean related(View a, View b) {
        for (View p = b; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == a) {
                return true;
            }
        }
        for (View p = a; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == b) {
                return true;
            }
        }
        return false;
    }

    private String describe(View v) {
        String name = "";
        try {
            name = v.getId() == View.NO_ID ? "" : " " + app.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            // an id of no resource (made in code)
        }
        return v.getClass().getSimpleName() + name;
    }

    private static boolean scrollTo(View v, String target) {
        if (!v.isShown()) {
            return false;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (target.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.setSelection(i);
                    return true;
                }
            }
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            // A recycler binds only the rows in view: it is scrolled row by row until one shows the text.
            RecyclerView list = (RecyclerView) v;
            int first = list.getChildCount() > 0 ? list.getChildAdapterPosition(list.getChildAt(0)) : 0;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                if (search(list, target, 0, false) != null) {
                    return true;
                }
            }
            list.scrollToPosition(Math.max(first, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (scrollTo(((ViewGroup) v).getChildAt(i), target)) {
                return true;
            }
        }
        return false;
    }

    /** Holds a finger on a view given as for {@link #tap}, pressed as a tap is, for a long press. */
    public void hold(String target) {
        View v = reach(target, false);
        System.out.println("[hold] " + target);
        press(v, target, true);
        settle();
    }

    /** Types text into an edit field given by its id name or hint, replacing what it holds. */
    public void type(String target, String text) {
        EditText e = (EditText) reach(target, true);
        System.out.println("[type] " + target);
        press(e, target, false);
        e.requestFocus();
        e.setText(text);
        settle();
    }

    /** Presses the back key on the topmost window. */
    public void back() {
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        System.out.println("[back]");
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The texts the screen shows, top to bottom, window by window. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View root : windows()) {
            collect(root, out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            out.add("(toast) " + toast);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        // No scrolling brings a view of no width or height into sight, nor what such a parent holds.
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        // Nor one wholly beside the window, as a pager's other pages lie.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        if (at[0] + v.getWidth() <= 0 || at[0] >= v.getRootView().getWidth()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText() == null ? "" : t.getText().toString().trim();
            if (v instanceof EditText) {
                out.add("[" + text + "]" + (t.getHint() != null && text.isEmpty() ? " (" + t.getHint() + ")" : ""));
            } else if (v instanceof CompoundButton) {
                out.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text);
            } else if (!text.isEmpty()) {
                out.add(text);
            }
        } else if (v instanceof ImageButton && v.getContentDescription() != null) {
            out.add("(button) " + v.getContentDescription());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Writes NN-name.txt (the visible texts) and NN-name.png (the screen) into the out folder. */
    public String snapshot() {
        Activity a = top();
        String name = String.format("%02d-%s", ++shots, a == null ? "none" : a.getClass().getSimpleName());
        List<String> texts = texts();
        lastToast = ShadowToast.getTextOfLatestToast();
        try {
            out.mkdirs();
            Files.write(new File(out, name + ".txt").toPath(), texts, StandardCharsets.UTF_8);
            DisplayMetrics dm = app.getResources().getDisplayMetrics();
            Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            for (View root : windows()) {
                WindowManager.LayoutParams lp = root.getLayoutParams() instanceof WindowManager.LayoutParams
                        ? (WindowManager.LayoutParams) root.getLayoutParams() : null;
                if (lp != null && lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                        && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
                }
                int[] at = origin(root);
                int x = at[0];
                int y = at[1];
                canvas.save();
                canvas.translate(x, y);
                root.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("[screen] " + name + ": " + String.join(" | ", texts));
        return name;
    }
}
