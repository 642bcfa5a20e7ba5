/*
 * Drives one full app launch as a single Robolectric test. start() restores storage, sets up the
 * SIM, history and network, then hands the launcher intent to open(). open() and openNext() chain
 * activities from the intents the app records as started, and followRoute() steps through the
 * screens, branching on each screen's class name. The fields current and currentController track
 * the foreground screen, and the services map keeps one controller per service class across the
 * run. Time only advances when idle() or settle() move the main looper, and storage is saved in a
 * finally block, so even a failed run leaves its state for the next run.
 */
package com.torviren.quavero.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.StoreListing;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torviren.quavero.PhoneHistory;
import com.torviren.quavero.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The start: does the host's part of starting the app the way a phone does, and no more. It
 * starts the server stand-in and points the app's root-URL setting at it, points the store's
 * listing stand-in at stubs/store/listing.properties, puts the phone history
 * of stubs/phone/history.json into the phone's provider stand-ins, sets an Indian SIM on mobile
 * data (the sticky connectivity broadcast), and launches the manifest's launcher activity in the
 * manifest's application; then it follows the
 * screens the app opens (welcome, splash, dashboard, intro), running the services they start as
 * the system would, and prints each screen's title and texts and draws it to target/start/*.png.
 * The phone's storage (the app's data folder) is kept in target/start/device between runs, so a
 * second run starts where a phone would: at the dashboard.
 *
 * Run with `mvn -B test -Pstart`; `mvn clean` forgets the phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Holds the drawn PNGs and the kept phone state; start() creates it, and nothing here deletes
     * it, so the state survives between runs.
     */
    private static final File OUT = new File("target/start");
    /**
     * A copy of the app's data folder from the last run; its existence alone makes
     * restorePhoneStorage() treat the phone as known.
     */
    private static final File DEVICE = new File(OUT, "device");
    /**
     * Stores the epoch milliseconds of the first run, so call and SMS times computed from
     * minutesAgo keep the same absolute values on every later run.
     */
    private static final File HISTORY_TAKEN = new File(OUT, "history-taken");

    private Application app;
    private Activity current;
    /**
     * open() pauses, stops and destroys screens through this controller, and followRoute()
     * switches it back to the dashboard after the intro.
     */
    private ActivityController<? extends Activity> currentController;
    /**
     * Keyed by service class name; an entry stays until its service has stopped itself, so later
     * start intents reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts only the screens actually drawn and gives each PNG its two-digit prefix, e.g. the
     * third drawn screen named Splash becomes 03-Splash.png.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OUT.mkdirs();
        // Runs before the history, network and launch steps, so the app's first reads of its data
        // folder find the last run's files.
        boolean known = restorePhoneStorage();
        System.out.println(known ? "== A phone that has run the app before" : "== A new phone");

        TestPhone phone = new TestPhone().served("in");
        // Paired with phone.after() in the finally block, so the setup is undone even when the
        // route throws.
        phone.before();
        StoreListing.use(new File("stubs/store/listing.properties"));
        try {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Airtel");
            // Done before launch, so the providers already hold contacts, calls and SMS when the
            // app first queries them.
            putPhoneHistory();
            // The phone is on mobile data; its system keeps the connectivity broadcast sticky and
            // hands it to every receiver that registers for it.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
            // Sent after the active network is set, so a receiver that asks ConnectivityManager on
            // receiving this intent sees connected mobile data.
            app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_MOBILE));

            // The intent for the manifest's launcher entry; if that activity finishes at once,
            // open() follows whatever it started.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            open(launcher);
            followRoute();
        } finally {
            // Saved even when the route fails, so the next run continues from whatever state the
            // app reached.
            savePhoneStorage();
            phone.after();
        }
    }

    private void followRoute() throws Exception {
        // Each branch runs only if the route actually reaches that screen; otherwise control falls
        // through to the dashboard wait.
        if (current.getClass().getSimpleName().equals("WelcomeActivity")) {
            // Gives the welcome screen two seconds to add its policy dialog fragment before the
            // fragment is looked up by tag.
            settle(2);
            Fragment policy = ((FragmentActivity) current).getSupportFragmentManager()
                    .findFragmentByTag("com.torviren.quavero.util.PrivacyPolicyDialogFragment");
            // Without the policy fragment there is nothing to accept, and the welcome screen is
            // reported and tapped directly.
            if (policy != null) {
                View dialog = policy.getView();
                report("Privacy policy", dialog);
                click(dialog, "ok");
            }
            report(current);
            click(current.getWindow().getDecorView(), "next");
            // The tap on next must have started an activity; openNext() fails the run otherwise.
            openNext();
        }
        if (current.getClass().getSimpleName().equals("Splash")) {
            report(current);
            // Starts empty so the first non-empty progress text is printed; after that only
            // changes are printed.
            String progress = "";
            // At most 600 rounds of 200 ms, i.e. 120 s of looper time, ending early once the
            // splash finishes itself.
            for (int i = 0; i < 600 && !current.isFinishing(); i++) {
                // Service work the splash queued runs before the clock advances, so progress can
                // change within the round.
                runStartedServices();
                idle(Duration.ofMillis(200));
                String now = text(current.getWindow().getDecorView(), "progressText");
                if (!now.equals(progress)) {
                    progress = now;
                    System.out.println("   splash progress: " + progress);
                }
                // Failing here stops the run at once instead of waiting out the rest of the 120 s.
                if (shown(current, "retryButton")) {
                    report(current);
                    throw new AssertionError("the splash failed and shows Retry");
                }
            }
            // Reached when the splash finishes or the 120 s run out; openNext() throws if no
            // activity has been started by then.
            openNext();
        }
        // the dashboard: its usage recording runs 30 s after it shows, the intro 5 s after
        for (int i = 0; i < 35; i++) {
            runStartedServices();
            idle(Duration.ofSeconds(1));
        }
        // The 35 one-second steps above cover both delays; three more settle seconds let threads
        // started by the recording finish.
        settle(3);
        report(current);
        // The intro is taken from the started-activity queue rather than followed by openNext(),
        // so a dashboard that starts none is still a complete route.
        Intent intro = shadowOf(app).getNextStartedActivity();
        if (intro != null) {
            Activity dashboard = current;
            // Kept because open() overwrites current and currentController with the intro.
            ActivityController<? extends Activity> dashboardController = currentController;
            // The dashboard is not finishing, so open() pauses and stops it but does not destroy
            // it.
            open(intro);
            settle(1);
            report(current);
            // skip is resolved by id(), which falls back to the intro library's resources.
            click(current.getWindow().getDecorView(), "skip");
            settle(1);
            // Torn down here because open() only destroys the previous screen when a new one opens
            // after it.
            currentController.pause().stop().destroy();
            current = dashboard;
            currentController = dashboardController;
            // restart() then resume() brings the stopped dashboard back to the front, as returning
            // from the intro would.
            currentController.restart().resume();
            settle(1);
        }
    }

    /** Starts the activity an intent names, as the system does: the previous one pauses first. */
    private void open(Intent intent) throws ClassNotFoundException {
        // Kept so its lifecycle steps can surround the new screen's start: pause before it, stop
        // and possibly destroy after it.
        ActivityController<? extends Activity> previous = currentController;
        // A screen that already called finish() is not paused here; it is only stopped and
        // destroyed below.
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        currentController = TestPhone.launch(intent);
        current = currentController.get();
        System.out.println("-> " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finishes at once)" : ""));
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
        // Services started in the new screen's lifecycle callbacks run before 100 ms of looper
        // time passes.
        runStartedServices();
        idle(Duration.ofMillis(100));
        // A screen that finished within those 100 ms is followed to the one it started; open() and
        // openNext() recurse until a screen stays.
        if (current.isFinishing()) {
            openNext();
        }
    }

    /**
     * Takes the next activity intent the app started and not yet consumed, and fails with the
     * current screen's name when there is none.
     */
    private void openNext() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(current.getClass().getSimpleName() + " opened nothing");
        }
        open(next);
    }

    /** Runs the services the app started, as the system does: one stays alive until it stops itself. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // The loop keeps polling, so starts queued by services handled in this same loop are run
        // too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // A service that stopped itself is destroyed and rebuilt, so its next start goes
            // through onCreate again.
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            // Flags are 0 and startId is the number of known service classes: once a second class
            // is built, its starts get startId 2.
            controller.withIntent(intent).startCommand(0, services.size());
        }
    }

    private void putPhoneHistory() throws IOException {
        long taken;
        // The timestamp file is written only on the first run and read back on every later one.
        if (HISTORY_TAKEN.exists()) {
            taken = Long.parseLong(new String(Files.readAllBytes(HISTORY_TAKEN.toPath()), StandardCharsets.UTF_8).trim());
        } else {
            taken = System.currentTimeMillis();
            Files.write(HISTORY_TAKEN.toPath(), Long.toString(taken).getBytes(StandardCharsets.UTF_8));
        }
        JsonObject history;
        try (FileReader reader = new FileReader("stubs/phone/history.json")) {
            history = new Gson().fromJson(reader, JsonObject.class);
        }
        for (JsonElement e : history.getAsJsonArray("contacts")) {
            JsonObject c = e.getAsJsonObject();
            PhoneHistory.addContact(app, c.get("name").getAsString(), c.get("number").getAsString());
        }
        for (JsonElement e : history.getAsJsonArray("calls")) {
            JsonObject c = e.getAsJsonObject();
            // minutesAgo is converted to milliseconds before the fixed time: 90 minutes ago gives
            // taken - 5,400,000.
            PhoneHistory.addCall(app, c.get("number").getAsString(), taken - c.get("minutesAgo").getAsLong() * 60000L,
                    c.get("seconds").getAsInt(), c.get("type").getAsInt());
        }
        for (JsonElement e : history.getAsJsonArray("sms")) {
            JsonObject s = e.getAsJsonObject();
            PhoneHistory.addSms(app, s.get("address").getAsString(), taken - s.get("minutesAgo").getAsLong() * 60000L,
                    s.get("type").getAsInt());
        }
        JsonObject traffic = history.getAsJsonObject("traffic");
        // Each counter is read with getAsInt and set on the TrafficStats shadow the app reads for
        // mobile and total bytes.
        ShadowTrafficStats.setMobileTxBytes(traffic.get("mobileTx").getAsInt());
        ShadowTrafficStats.setMobileRxBytes(traffic.get("mobileRx").getAsInt());
        ShadowTrafficStats.setTotalTxBytes(traffic.get("totalTx").getAsInt());
        ShadowTrafficStats.setTotalRxBytes(traffic.get("totalRx").getAsInt());
        // Prints counts taken from the JSON arrays, not from the providers.
        System.out.println("== Phone history: " + history.getAsJsonArray("contacts").size() + " contacts, "
                + history.getAsJsonArray("calls").size() + " calls, " + history.getAsJsonArray("sms").size() + " SMS");
    }

    /**
     * Puts the phone's storage of an earlier run into the app's data folder, before the app
     * reads it, and drops the preferences the application read before that, as a new process
     * would not have them.
     */
    private boolean restorePhoneStorage() throws Exception {
        // No saved folder means a new phone: nothing is copied and the preferences cache is left
        // alone.
        if (!DEVICE.isDirectory()) {
            return false;
        }
        // Copies over the existing data folder, replacing files with the same path.
        copyTree(DEVICE.toPath(), app.getDataDir().toPath());
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        // Setting ContextImpl's static preferences cache to null by reflection makes later
        // preference lookups load the restored files instead of objects loaded before the copy.
        cache.set(null, null);
        return true;
    }

    private void savePhoneStorage() throws Exception {
        // One more second of settling lets pending app work write its files before the copy.
        settle(1);
        if (DEVICE.exists()) {
            try (Stream<Path> paths = Files.walk(DEVICE.toPath())) {
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
        copyTree(app.getDataDir().toPath(), DEVICE.toPath());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        // Files.walk lists a folder before its contents, so each target folder is created before
        // files are copied into it.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void report(Activity activity) throws IOException {
        CharSequence title = activity.getTitle();
        // The title is quoted only when present; report() names the PNG with the part before the
        // first space.
        report(activity.getClass().getSimpleName() + (title != null ? " \"" + title + "\"" : ""),
                activity.getWindow().getDecorView());
    }

    /** Prints the screen's name and the texts it shows, and draws it to a PNG. */
    private void report(String name, View root) throws IOException {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + name);
        System.out.println("   " + String.join(" | ", texts));
        // A view not yet laid out has zero size; its texts are still printed, but nothing is drawn
        // and no number is used.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Only the first word names the file, so "Privacy policy" drawn as the first screen
            // becomes 01-Privacy.png.
            File png = new File(OUT, String.format("%02d-%s.png", ++screens, name.split(" ")[0]));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   drawn to " + png);
        }
    }

    /**
     * Walks depth-first in child order; a hidden or gone view is skipped together with all its
     * children.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Whitespace runs collapse to one space, so " a\n  b " is recorded as "a b"; empty
            // texts are dropped.
            String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier returns 0 on a miss, and only then is the intro library's package
        // searched, where ids such as skip are defined.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "com.github.paolorotolo.appintro");
    }

    private void click(View root, String idName) {
        View button = root.findViewById(id(idName));
        if (button == null) {
            throw new AssertionError("no " + idName + " on the screen");
        }
        System.out.println("   (the user taps " + idName + ")");
        button.performClick();
        // Lets click handlers that post to the main looper run before the next step looks at the
        // screen.
        idle(Duration.ofMillis(100));
    }

    private boolean shown(Activity activity, String idName) {
        View view = activity.findViewById(id(idName));
        // isShown also needs every ancestor to be visible, so a visible button inside a hidden
        // panel counts as not shown.
        return view != null && view.isShown();
    }

    private String text(View root, String idName) {
        View view = root.findViewById(id(idName));
        // A missing view or one that is not a TextView yields "", so callers compare strings
        // without null checks.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static void idle(Duration duration) {
        // Moves only the main looper's clock, running the tasks due within that span; other
        // threads get no extra time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets background work of the app finish while the main thread runs what it posts. */
    private void settle(int seconds) throws Exception {
        // seconds * 5 rounds of 200 ms looper time plus a 40 ms sleep: settle(2) gives 2 s of
        // looper time and about 0.4 s of real time to other threads.
        for (int i = 0; i < seconds * 5; i++) {
            runStartedServices();
            idle(Duration.ofMillis(200));
            Thread.sleep(40);
        }
    }
}
