package harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubserver.Areas;
import stubserver.TaxiServerStub;

/**
 * Runs the app in Robolectric as a user would: starts the server stand-in on the port the app's
 * settings name, starts the launcher activity, follows the activities it starts, and runs steps:
 * tap:ID, tapText:TEXT, item:ID=N, type:ID=TEXT, code:ID=PHONE, drag:ID=DX,DY, gps:LAT,LON, back, wait:MS, start:CLASS,
 * shot:NAME (ID is a view's id name).
 */
public final class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<String> log = new ArrayList<>();
    private int shots;

    public static TaxiServerStub startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return TaxiServerStub.start(Integer.parseInt(app.getString(R.string.service_port).trim()), Areas.all());
    }

    /** Starts the manifest's launcher activity; returns false (and says so) if it isn't built. */
    public boolean launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            say("No launcher activity is registered in the manifest.");
            return false;
        }
        String name = found.get(0).activityInfo.name;
        try {
            Class<?> cls = Class.forName(name);
            say("Starting the launcher activity " + name);
            start(cls.asSubclass(Activity.class), new Intent(app, cls));
            return true;
        } catch (ClassNotFoundException e) {
            say("The launcher activity " + name + " is not built yet.");
            return false;
        }
    }

    public Activity current() {
        ActivityController<? extends Activity> top = stack.peek();
        return top == null ? null : top.get();
    }

    public void start(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause().stop();
        }
        stack.push(c);
        c.setup();
        settle();
    }

    /** Runs the looper, follows started activities and drops finished ones. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                } catch (ClassNotFoundException e) {
                    say("Started " + next.getComponent().getClassName() + ", which is not built yet.");
                }
                continue;
            }
            ActivityController<? extends Activity> top = stack.peek();
            if (top != null && top.get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                ActivityController<? extends Activity> under = stack.peek();
                if (under != null) {
                    under.restart().resume();
                }
                continue;
            }
            return;
        }
    }

    public void wait(int millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle();
            try {
                Thread.sleep(25);
                // The app's clock moves with the wait, so delayed messages (handler timers) run.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    public View view(String idName) {
        Activity a = current();
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : a.getWindow().getDecorView().findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    public void step(String step) throws Exception {
        String s = step.trim();
        if (s.isEmpty()) {
            return;
        }
        say("> " + s);
        int colon = s.indexOf(':');
        String verb = colon < 0 ? s : s.substring(0, colon);
        String arg = colon < 0 ? "" : s.substring(colon + 1);
        switch (verb) {
            case "tap":
                view(arg).performClick();
                break;
            case "tapText":
                View shown = find(current().getWindow().getDecorView(), arg);
                if (shown == null) {
                    throw new IllegalArgumentException("no view shows " + arg);
                }
                while (!shown.isClickable() && shown.getParent() instanceof View) {
                    shown = (View) shown.getParent();
                }
                shown.performClick();
                break;
            case "item":
                int at = arg.indexOf('=');
                View list = view(arg.substring(0, at));
                int n = Integer.parseInt(arg.substring(at + 1));
                if (list instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> adapterView = (android.widget.AdapterView<?>) list;
                    adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
                } else {
                    ((ViewGroup) list).getChildAt(n).performClick();
                }
                break;
            case "type":
                int eq = arg.indexOf('=');
                ((TextView) view(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            case "code":
                int sep = arg.indexOf('=');
                ((TextView) view(arg.substring(0, sep))).setText(stubserver.AuthArea.issuedCode(arg.substring(sep + 1)));
                break;
            case "drag":
                int is = arg.indexOf('=');
                String[] by = arg.substring(is + 1).split(",");
                drag(view(arg.substring(0, is)), Float.parseFloat(by[0]), Float.parseFloat(by[1]));
                break;
            case "gps":
                String[] place = arg.split(",");
                gps(Double.parseDouble(place[0]), Double.parseDouble(place[1]));
                break;
            case "back":
                current().onBackPressed();
                break;
            case "wait":
                wait(Integer.parseInt(arg));
                return;
            case "start":
                Class<?> cls = Class.forName(arg.contains(".") ? arg : "com.zenrenix.taxophone.view.activities." + arg);
                start(cls.asSubclass(Activity.class), new Intent(RuntimeEnvironment.getApplication(), cls));
                break;
            case "shot":
                shot(arg);
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + s);
        }
        settle();
    }

    /** The phone's GPS is on, the app may read it, and it reports this place. */
    public static void gps(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager manager =
                (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Drags a finger from the view's middle by (dx, dy) pixels, in ten moves, through the window. */
    private void drag(View v, float dx, float dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        View window = current().getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The texts the current screen shows, top to bottom. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        Activity a = current();
        if (a != null) {
            collect(a.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The visible view that shows exactly this text, first in drawing order. */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    public void printScreen() {
        Activity a = current();
        say("== Screen: " + (a == null ? "(none)" : a.getClass().getName()) + " ==");
        for (String t : texts()) {
            say("   " + t);
        }
    }

    /** Writes a PNG of the current screen to target/start/. */
    public File shot(String name) throws Exception {
        Activity a = current();
        if (a == null) {
            return null;
        }
        View root = a.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name.isEmpty() ? a.getClass().getSimpleName() : name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("Wrote " + file.getPath());
        return file;
    }

    public void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    public List<String> log() {
        return log;
    }
}
