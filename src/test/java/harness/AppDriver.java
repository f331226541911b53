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

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import orders.OrderManager;
import orders.OrderManager2;
import stubserver.Areas;
import stubserver.TaxiServerStub;

/**
 * Runs the app in Robolectric as a user would: starts the server stand-in on the port the app's
 * settings name, starts the launcher activity, follows the activities it starts, and runs steps:
 * tap:ID, tapText:TEXT, touchText:TEXT, item:ID=N, type:ID=TEXT, code:ID=PHONE, dialog:TEXT, gallery,
 * sms:PHONE, drag:ID=DX,DY, gps:LAT,LON, back, wait:MS, start:CLASS, page:ID, order:LAT,LON>LAT,LON,
 * push:KEY=VALUE&..., notify:TEXT[>ACTION[=REPLY]], shot:NAME, map, server:TABLE.KEY=VALUE, shortcut:LABEL, date:+DAYS HH:MM (ID is a view's id name).
 */
public final class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The request code each screen was started for by the one under it. */
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    private final List<String> log = new ArrayList<>();
    private int shots;
    /** The last request the app made of another app (the gallery, the SMS consent screen). */
    private Intent outside;
    /** The last toast printed, so each is printed once. */
    private android.widget.Toast lastToast;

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
        online();
        // Frames come only as the clock moves (wait), so an animation that restarts itself can't
        // keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        if (bringBack(cls, intent)) {
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause().stop();
        } else if (previous != null) {
            // It started this one and finished: it goes, as the system ends it (its polls stop).
            stack.pop().pause().stop().destroy();
        }
        stack.push(c);
        c.setup();
        settle();
    }

    /**
     * A singleTask screen (manifest launchMode) already open is not made again: as the system does,
     * the screens over it close and it gets the intent (onNewIntent) and comes to the front.
     */
    private boolean bringBack(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            if (app.getPackageManager().getActivityInfo(new android.content.ComponentName(app, cls), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                return false;
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        for (ActivityController<? extends Activity> open : stack) {
            if (open.get().getClass() == cls && !open.get().isFinishing()) {
                say("Brought back the open " + cls.getName() + " (singleTask): onNewIntent");
                if (stack.peek() == open) {
                    open.pause().newIntent(intent).resume();
                } else {
                    stack.pop().pause().stop().destroy();
                    while (stack.peek() != open) {
                        stack.pop().destroy();
                    }
                    open.newIntent(intent).restart().resume();
                }
                settle();
                return true;
            }
        }
        return false;
    }

    /** The host is online (the stand-in answers on loopback): its network reaches the internet. */
    private static void online() {
        android.net.ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Runs the looper, follows started activities and drops finished ones. */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(i == 0 ? ShadowChoreographer.getFrameDelay() : Duration.ZERO);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> parent = stack.peek();
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult = parent == null ? null
                        : shadowOf(parent.get()).getNextStartedActivityForResult();
                try {
                    start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                    if (forResult != null && forResult.intent == next) {
                        requestCodes.put(current(), forResult.requestCode);
                    }
                } catch (ClassNotFoundException e) {
                    say("Started " + next.getComponent().getClassName() + ", which is not built yet.");
                }
                continue;
            }
            if (next != null) {
                outside = next;
                say("Outside the app: " + next + (next.getData() != null ? " " + next.getData() : ""));
            }
            ActivityController<? extends Activity> top = stack.peek();
            Integer requestCode = top != null ? requestCodes.get(top.get()) : null;
            if (requestCode != null && stack.size() > 1 && ((ShadowSubActivityActivity) org.robolectric.shadow.api.Shadow.extract(
                    new ArrayList<>(stack).get(1).get())).takeFinishedRequest(requestCode)) {
                // The screen under it closed this one (finishActivity).
                top.get().finish();
            }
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
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            settle();
            // The looper's clock keeps pace with the real one, so delayed posts and frames come.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        settle();
    }

    /** Waits as wait does until the condition holds, at most millis; tells whether it came. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, int millis) {
        long end = System.currentTimeMillis() + millis;
        while (!holds(condition)) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            wait(100);
        }
        return true;
    }

    /** A condition that cannot be read yet (its view or value is not there) does not hold yet. */
    private static boolean holds(java.util.function.BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException notYet) {
            return false;
        }
    }

    private static void shownWithId(View v, int id, List<View> into) {
        if (v.getId() == id && v.isShown()) {
            into.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shownWithId(((ViewGroup) v).getChildAt(i), id, into);
            }
        }
    }

    /** The view with this id name; "OUTER/INNER" names the INNER one inside the OUTER one. */
    public View view(String idName) {
        Activity a = current();
        int slash = idName.lastIndexOf('/');
        View within = slash < 0 ? a.getWindow().getDecorView() : view(idName.substring(0, slash));
        idName = idName.substring(slash + 1);
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = id == 0 ? null : within.findViewById(id);
        if (v == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + a.getClass().getSimpleName());
        }
        return v;
    }

    /** The dialog shown over the current screen (one the screen itself opened), if any. */
    private android.app.Dialog coveringDialog() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && (owner == current() || !(owner instanceof Activity))) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The view a step acts on, as a finger reaches it: a view of the shown dialog, or of the screen
     * while no dialog covers it.
     */
    private View reach(String idName) {
        android.app.Dialog over = coveringDialog();
        if (over == null) {
            return view(idName);
        }
        View within = over.getWindow().getDecorView();
        for (String name : idName.split("/")) {
            int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
            within = id == 0 ? null : within.findViewById(id);
            if (within == null) {
                view(idName);
                throw new IllegalArgumentException(COVERED + idName);
            }
        }
        return within;
    }

    private static final String COVERED = "a shown dialog covers the screen; no finger reaches ";

    public void step(String step) throws Exception {
        String s = step.trim();
        if (s.isEmpty()) {
            return;
        }
        say("> " + s);
        int colon = s.indexOf(':');
        String verb = colon < 0 ? s : s.substring(0, colon);
        // On a slower machine the view or dialog a step acts on may come a little after the wait
        // before it: a step that acts on one view alone tries again for a while before it fails.
        boolean single = java.util.Arrays.asList("tap", "tapText", "touchText", "item", "type", "dialog", "drag", "scroll").contains(verb);
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                stepOnce(s, verb, colon < 0 ? "" : s.substring(colon + 1));
                return;
            } catch (IllegalArgumentException e) {
                String message = String.valueOf(e.getMessage());
                if (message.startsWith(COVERED) && System.currentTimeMillis() >= end) {
                    // As for a disabled view: the step does nothing, and the run says so.
                    say("(" + message + ")");
                    return;
                }
                if (!single || !(message.startsWith("no view") || message.startsWith("no dialog") || message.startsWith(COVERED))
                        || System.currentTimeMillis() >= end) {
                    throw e;
                }
                wait(200);
            }
        }
    }

    private void stepOnce(String s, String verb, String arg) throws Exception {
        switch (verb) {
            case "tap":
                click(reach(arg));
                break;
            case "tapText":
                View shown = find(current().getWindow().getDecorView(), arg);
                android.app.Dialog over = coveringDialog();
                if (over != null) {
                    // A button or text of the shown dialog (e.g. its negative button); the screen under it is out of reach.
                    View inDialog = find(over.getWindow().getDecorView(), arg);
                    if (inDialog == null && shown != null) {
                        throw new IllegalArgumentException(COVERED + arg);
                    }
                    shown = inDialog;
                }
                if (shown == null) {
                    throw new IllegalArgumentException("no view shows " + arg);
                }
                while (!shown.isClickable() && shown.getParent() instanceof View) {
                    shown = (View) shown.getParent();
                }
                click(shown);
                break;
            case "touchText":
                View touched = find(current().getWindow().getDecorView(), arg);
                if (touched == null) {
                    throw new IllegalArgumentException("no view shows " + arg);
                }
                if (coveringDialog() != null) {
                    throw new IllegalArgumentException(COVERED + arg);
                }
                int[] at2 = new int[2];
                touched.getLocationInWindow(at2);
                float x = at2[0] + touched.getWidth() / 2f;
                float y = at2[1] + touched.getHeight() / 2f;
                long now = android.os.SystemClock.uptimeMillis();
                for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                    android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
                    current().getWindow().getDecorView().dispatchTouchEvent(event);
                    event.recycle();
                }
                break;
            case "item":
                int at = arg.indexOf('=');
                View list = reach(arg.substring(0, at));
                String[] which = arg.substring(at + 1).split("/", 2);
                int n = Integer.parseInt(which[0]);
                if (which.length > 1) {
                    // item:ID=N/INNER taps the N-th shown view INNER inside ID (an icon the items share).
                    List<View> inner = new ArrayList<>();
                    shownWithId(list, current().getResources().getIdentifier(which[1], "id", current().getPackageName()), inner);
                    click(inner.get(n));
                } else if (list instanceof androidx.viewpager.widget.ViewPager) {
                    // A pager: a swipe settles on page N.
                    ((androidx.viewpager.widget.ViewPager) list).setCurrentItem(n);
                } else if (list instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> adapterView = (android.widget.AdapterView<?>) list;
                    adapterView.performItemClick(adapterView.getChildAt(n), n, adapterView.getItemIdAtPosition(n));
                } else {
                    ((ViewGroup) list).getChildAt(n).performClick();
                }
                break;
            case "scroll":
                // scroll:ID=N scrolls that list until its item N shows, as a finger does.
                int to = arg.indexOf('=');
                if (to < 0) {
                    // scroll:ID scrolls the screen until that view shows (a label below the fold).
                    View target = reach(arg);
                    target.requestRectangleOnScreen(new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight()), true);
                    break;
                }
                ((androidx.recyclerview.widget.RecyclerView) reach(arg.substring(0, to))).scrollToPosition(Integer.parseInt(arg.substring(to + 1)));
                break;
            case "type":
                int eq = arg.indexOf('=');
                ((TextView) reach(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                break;
            case "code":
                int sep = arg.indexOf('=');
                // The code comes once the server has answered the phone step (later on a busy machine).
                waitFor(() -> stubserver.AuthArea.issuedCode(arg.substring(sep + 1)) != null, 10000);
                ((TextView) view(arg.substring(0, sep))).setText(stubserver.AuthArea.issuedCode(arg.substring(sep + 1)));
                break;
            case "gallery":
                Bitmap picked = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                picked.eraseColor(android.graphics.Color.BLUE);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                picked.compress(Bitmap.CompressFormat.PNG, 100, png);
                android.net.Uri image = android.net.Uri.parse("content://media/external/images/media/" + System.nanoTime());
                shadowOf(current().getContentResolver()).registerInputStream(image, new java.io.ByteArrayInputStream(png.toByteArray()));
                answerOutside(new Intent().setData(image));
                break;
            case "sms":
                String text = stubserver.AuthArea.issuedCode(arg) + " is your code";
                SmsRetriever.receiveSms(RuntimeEnvironment.getApplication(), text);
                settle();
                answerOutside(new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, outside == null ? null : outside.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)));
                break;
            case "drag":
                int dragEq = arg.indexOf('=');
                String[] by = arg.substring(dragEq + 1).split(",");
                drag(reach(arg.substring(0, dragEq)), Float.parseFloat(by[0]), Float.parseFloat(by[1]));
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
                int q = arg.indexOf('?');
                String name = q < 0 ? arg : arg.substring(0, q);
                Class<?> cls = Class.forName(name.contains(".") ? name : "com.zenrenix.taxophone.view.activities." + name);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
                if (q >= 0) {
                    String[] extra = arg.substring(q + 1).split("=", 2);
                    intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                }
                start(cls.asSubclass(Activity.class), intent);
                break;
            case "shortcut":
                // The launcher starts the app's home screen shortcut with that label.
                Intent shortcut = null;
                for (android.content.pm.ShortcutInfo info : RuntimeEnvironment.getApplication()
                        .getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts()) {
                    if (arg.equals(String.valueOf(info.getShortLabel()))) {
                        shortcut = info.getIntent();
                    }
                }
                if (shortcut == null) {
                    throw new IllegalArgumentException("no shortcut " + arg);
                }
                start(Class.forName(shortcut.getComponent().getClassName()).asSubclass(Activity.class), shortcut);
                break;
            case "dialog":
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    throw new IllegalArgumentException("no dialog is shown");
                }
                android.widget.EditText field = first(dialog.getWindow().getDecorView(), android.widget.EditText.class);
                android.widget.ListView choices = first(dialog.getWindow().getDecorView(), android.widget.ListView.class);
                if (field == null && choices != null) {
                    // A list of choices: the one showing TEXT is picked.
                    for (int i = 0; i < choices.getCount(); i++) {
                        if (arg.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                            choices.performItemClick(choices.getChildAt(i), i, choices.getItemIdAtPosition(i));
                            break;
                        }
                    }
                    break;
                }
                if (field != null) {
                    field.setText(arg);
                }
                dialog.findViewById(android.R.id.button1).performClick();
                break;
            case "date":
                // date:+DAYS HH:MM sets the shown date (and time) picker that many days from today and presses OK.
                android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (picker == null || !picker.isShowing()) {
                    throw new IllegalArgumentException("no dialog is shown");
                }
                String[] dayTime = arg.split(" ");
                java.util.Calendar day = java.util.Calendar.getInstance();
                day.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(dayTime[0].replace("+", "")));
                first(picker.getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(
                        day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
                android.widget.TimePicker time = first(picker.getWindow().getDecorView(), android.widget.TimePicker.class);
                if (time != null && dayTime.length > 1) {
                    time.setHour(Integer.parseInt(dayTime[1].split(":")[0]));
                    time.setMinute(Integer.parseInt(dayTime[1].split(":")[1]));
                }
                picker.findViewById(android.R.id.button1).performClick();
                break;
            case "page":
                followPage((android.webkit.WebView) (arg.isEmpty() ? first(current().getWindow().getDecorView(), android.webkit.WebView.class) : view(arg)));
                break;
            case "order":
                order(arg);
                break;
            case "prepare":
                prepare(arg);
                break;
            case "push":
                push(arg);
                break;
            case "notify":
                notify(arg);
                break;
            case "shot":
                shot(arg);
                return;
            case "map":
                printMap(current().getWindow().getDecorView());
                return;
            case "bank":
                // bank:bind: the client confirms, in the bank's app, the SberPay bindings asked for (nothing is paid).
                if (!arg.equals("bind")) {
                    throw new IllegalArgumentException("unknown step: " + s);
                }
                bank.Bank.confirmBindings();
                break;
            case "server":
                int dot = arg.indexOf('.');
                int serverEq = arg.indexOf('=');
                String value = arg.substring(serverEq + 1);
                String key = arg.substring(dot + 1, serverEq);
                if (key.contains(".")) {
                    // TABLE.KEY.FIELD=VALUE: a field of the entry (of each object in it, for a list).
                    Object entry = TaxiServerStub.get().table(arg.substring(0, dot)).get(key.substring(0, key.indexOf('.')));
                    for (com.google.gson.JsonElement e : entry instanceof com.google.gson.JsonArray
                            ? (com.google.gson.JsonArray) entry : java.util.List.of((com.google.gson.JsonElement) entry)) {
                        e.getAsJsonObject().add(key.substring(key.indexOf('.') + 1), value.equals("true") || value.equals("false")
                                ? new com.google.gson.JsonPrimitive(Boolean.valueOf(value)) : new com.google.gson.JsonPrimitive(value));
                    }
                    return;
                }
                // A whole number is kept as a number (timings, timestamps); a field's value (above) stays as written.
                TaxiServerStub.get().table(arg.substring(0, dot)).put(key, value.equals("true") || value.equals("false")
                        ? (Object) Boolean.valueOf(value) : value.matches("-?\\d{1,18}") ? (Object) Long.valueOf(value) : value);
                return;
            default:
                throw new IllegalArgumentException("unknown step: " + s);
        }
        settle();
    }

    /**
     * Passes the web page the view shows (a payment page of the server stand-in's): opens its
     * address, and hands the address the page leads back to, if any ({"data":{"return_url"}}), to
     * the view's client as the page's next link.
     */
    private static void followPage(android.webkit.WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url == null) {
            throw new IllegalStateException("the page view shows no page");
        }
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        String answer;
        try (java.io.InputStream in = connection.getInputStream()) {
            answer = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("data");
        if (data == null) {
            throw new IllegalStateException("the page failed: " + answer);
        }
        if (!data.has("return_url")) {
            return;
        }
        android.net.Uri back = android.net.Uri.parse(data.get("return_url").getAsString());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return back; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }

    /** Clicks the view as a finger would: a disabled view takes no click. */
    private void click(View v) {
        if (v.isEnabled()) {
            v.performClick();
        } else {
            say("(the view is disabled; the tap does nothing)");
        }
    }

    /**
     * Orders a taxi from FROM_LAT,FROM_LON to TO_LAT,TO_LON as the main screen does (the order
     * manager's addresses, then the order screen's createOrder) and opens the order screen on it.
     */
    public void order(String route) {
        String[] timed = route.split("@");
        String[] ends = timed[0].split(">");
        OrderManager2 orders = OrderManager2.getInstance();
        orders.setDepartureAddress(address(ends[0]));
        orders.setDestinationAddress(address(ends[1]));
        for (int i = 2; i < ends.length; i++) {
            // A>B>C...: the points after the second follow it as further addresses (B becomes a stop).
            orders.setAddressAt(i, address(ends[i]));
        }
        OrderManager.getInstance().prepareOrder();
        if (timed.length > 1) {
            // ...@MINUTES: a pre-order for that many minutes from now, as the time picker sets it.
            orders.getUncreatedOrder().setDepartureTime(new java.util.Date(System.currentTimeMillis() + Long.parseLong(timed[1].trim()) * 60_000L));
            orders.setDepartureTimeNow(false);
        }
        if (!orders.createOrder(null).blockingGet().isOrderSuccessfullyCreated()) {
            throw new IllegalStateException("the order was not created");
        }
        Class<? extends Activity> screen = com.zenrenix.taxophone.view.activities.SelectCrewActivity.class;
        start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Sets the route and prepares the order as the main screen's order button does, then opens the order screen. */
    public void prepare(String route) {
        String[] ends = route.split(">");
        OrderManager2.getInstance().setDepartureAddress(address(ends[0]));
        OrderManager2.getInstance().setDestinationAddress(address(ends[1]));
        OrderManager.getInstance().prepareOrder();
        Class<? extends Activity> screen = com.zenrenix.taxophone.view.activities.SelectCrewActivity.class;
        start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static AddressBeforeCreating address(String point) {
        String[] latLon = point.split(",");
        AddressBeforeCreating address = new AddressBeforeCreating(point.trim());
        address.setLatitude(Double.parseDouble(latLon[0].trim()));
        address.setLongitude(Double.parseDouble(latLon[1].trim()));
        return address;
    }

    /**
     * Hands a push (KEY=VALUE&KEY=VALUE, its data) to the app's messaging service as the messaging
     * SDK does, and says which notifications are shown then.
     */
    public void push(String data) {
        Intent intent = new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (String pair : data.split("&")) {
            int eq = pair.indexOf('=');
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Robolectric.buildService(app.push.PushMessagingService.class, intent).create().startCommand(0, 1);
        settle();
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            if (shadowOf(n).getContentText() != null) {
                say("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
            }
        }
    }

    /**
     * Taps the shown notification whose text is TEXT (its content intent), or with TEXT>ACTION its
     * action of that title (TEXT>ACTION=REPLY types REPLY into the action's answer field first), and
     * runs the screen or service it names as the system would.
     */
    public void notify(String arg) throws Exception {
        String[] parts = arg.split(">", 2);
        android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification posted = null;
        for (android.service.notification.StatusBarNotification n : manager.getActiveNotifications()) {
            if (parts[0].equals(String.valueOf(shadowOf(n.getNotification()).getContentText()))) {
                posted = n;
            }
        }
        if (posted == null) {
            throw new IllegalArgumentException("no notification shows " + parts[0]);
        }
        android.app.Notification shown = posted.getNotification();
        android.app.PendingIntent pending = shown.contentIntent;
        if (parts.length == 1 && (shown.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
            // The system takes a tapped notification away when it asks so.
            manager.cancel(posted.getTag(), posted.getId());
        }
        Intent fillIn = new Intent();
        if (parts.length > 1) {
            String[] titleReply = parts[1].split("=", 2);
            pending = null;
            for (android.app.Notification.Action action : shown.actions != null ? shown.actions : new android.app.Notification.Action[0]) {
                if (titleReply[0].equals(String.valueOf(action.title))) {
                    pending = action.actionIntent;
                    if (titleReply.length > 1 && action.getRemoteInputs() != null) {
                        android.os.Bundle typed = new android.os.Bundle();
                        for (android.app.RemoteInput input : action.getRemoteInputs()) {
                            typed.putCharSequence(input.getResultKey(), titleReply[1]);
                        }
                        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, typed);
                    }
                }
            }
            if (pending == null) {
                throw new IllegalArgumentException("the notification has no action " + titleReply[0]);
            }
        }
        Intent fired = new Intent(shadowOf(pending).getSavedIntent());
        if (!shadowOf(pending).isImmutable()) {
            fired.fillIn(fillIn, 0);
        }
        Class<?> target = Class.forName(fired.getComponent().getClassName());
        if (shadowOf(pending).isServiceIntent()) {
            Robolectric.buildService(target.asSubclass(android.app.Service.class), fired).create().startCommand(0, 1);
        } else {
            start(target.asSubclass(Activity.class), fired);
        }
    }

    /** What the screen last asked of another app (a chooser, a dialer...), if anything. */
    public Intent outside() {
        return outside;
    }

    /** The other app the screen asked for answers it with RESULT_OK and this data. */
    private void answerOutside(Intent data) {
        if (outside == null) {
            throw new IllegalArgumentException("the screen asked no other app");
        }
        Intent request = outside;
        outside = null;
        shadowOf(current()).receiveResult(request, Activity.RESULT_OK, data);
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

    /** The texts of the dialog shown last, if it still shows. */
    public List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
        for (String t : dialogTexts()) {
            say("   [dialog] " + t);
        }
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            say("   (toast) " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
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

    /** The osmdroid map the shown screen draws. */
    public org.osmdroid.views.MapView map() {
        org.osmdroid.views.MapView map = findMap(current().getWindow().getDecorView());
        if (map == null) {
            throw new IllegalStateException("no map on " + current().getClass().getSimpleName());
        }
        return map;
    }

    private static org.osmdroid.views.MapView findMap(View v) {
        if (v instanceof org.osmdroid.views.MapView) {
            return (org.osmdroid.views.MapView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            org.osmdroid.views.MapView found = findMap(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Says what the shown osmdroid map draws: its markers' places and its lines' point counts. */
    private void printMap(View v) {
        if (v instanceof org.osmdroid.views.MapView) {
            for (org.osmdroid.views.overlay.Overlay o : ((org.osmdroid.views.MapView) v).getOverlays()) {
                if (o instanceof org.osmdroid.views.overlay.Marker) {
                    say("   [map] marker " + ((org.osmdroid.views.overlay.Marker) o).getPosition());
                } else if (o instanceof org.osmdroid.views.overlay.Polyline) {
                    say("   [map] line of " + ((org.osmdroid.views.overlay.Polyline) o).getActualPoints().size() + " points");
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printMap(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    public void say(String line) {
        log.add(line);
        System.out.println(line);
    }

    public List<String> log() {
        return log;
    }
}
