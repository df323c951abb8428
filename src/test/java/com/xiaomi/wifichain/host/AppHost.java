/*
 * main() runs the single run() test through JUnitCore. run() launches the app and then reads the
 * script line by line. perform() dispatches each line, after which settle() lets time pass and
 * show() prints and draws the screen. settle() drives the main looper and the shadow clock, and
 * calls manageActivities(), which turns started intents into a list of ActivityControllers
 * standing in for the activity stack. It also pops finished screens off that list and hands back
 * their results. find(), shownDialog() and show() all work on the top of that list and on a dialog
 * shown over it.
 */
package com.xiaomi.wifichain.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host (README): starts the backend stand-in and the app under Robolectric
 * from the manifest's launcher, then plays a script of user and device steps, printing the screen
 * and its visible texts after each step and saving a PNG of it under target/screens/. It does
 * the host's part (activity stack, WiFi state, push delivery, links) and no more. Not a test: its
 * name keeps surefire from running it; main() runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {
    /**
     * Cleared at the start of each run, so it holds only this run's PNGs.
     */
    private static final File SCREENS = new File("target/screens");
    /**
     * Captures the digits after "SMS code for <word>: ". For example, "SMS code for +100: 4821"
     * yields "4821".
     */
    private static final Pattern SMS_CODE = Pattern.compile("SMS code for \\S+: (\\d+)");
    /**
     * Ordered bottom to top, so the last entry is the shown screen. Only manageActivities() adds
     * or removes entries, and top() fails when the list is empty.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    /**
     * Counts show() calls. It numbers the printed headers and the PNG file names.
     */
    private int step;
    /**
     * Lets show() print a toast only when its text differs from the one seen at the previous step.
     */
    private String lastToast;

    public static void main(String[] args) {
        // The script path goes through a system property because JUnit creates the class itself.
        // With no argument the path is "start.script".
        System.setProperty("apphost.script", args.length > 0 ? args[0] : "start.script");
        // Runs only run(), under the Robolectric runner named by @RunWith. The exit code is 0 on
        // success and 1 otherwise.
        Result result = new JUnitCore().run(Request.method(AppHost.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BackendServer.start();
        // listFiles() returns null when the folder does not exist yet, which is treated as empty.
        File[] old = SCREENS.listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        app = RuntimeEnvironment.getApplication();
        // the user allows what the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Only queues the launcher intent. The activity is built when settle() calls
        // manageActivities(), which takes it from the shadow's started queue.
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(1000);
        show("start");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("apphost.script")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of 3 keeps everything after the second word together. For example, "type
            // name_edit hello world" gives ["type", "name_edit", "hello world"]. A failing step is
            // printed, and the script still settles, shows and goes on.
            try {
                perform(line.split("\\s+", 3));
            } catch (Throwable e) {
                System.out.println("step failed: " + e);
            }
            settle(500);
            show(line);
            // Stops once the last screen has closed, since top() would fail with nothing left.
            if (stack.isEmpty()) {
                System.out.println("the app has no screen left");
                return;
            }
        }
    }

    private void perform(String[] words) throws Exception {
        // Missing words become empty strings, so a bare "back" works.
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "tap":
            case "tick": // a box ticks by a tap as well
                find(arg, View.class).performClick();
                break;
            case "type":
                EditText edit = find(arg, EditText.class);
                edit.requestFocus();
                // "{sms}" is replaced by the latest code found in the log, or by "" when there is
                // none.
                edit.setText(rest.equals("{sms}") ? lastSmsCode() : rest);
                break;
            case "swipe": // to the next page
                ViewPager pager = find(arg, ViewPager.class);
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                break;
            case "pull":
                ((in.srain.cube.views.ptr.PtrFrameLayout) find(arg, View.class)).autoRefresh();
                break;
            case "back":
                // Back goes first to a dialog shown over the top screen, and only without one to
                // the activity.
                Dialog dialog = shownDialog();
                if (dialog != null) {
                    dialog.cancel();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            case "wifi":
                setWifi(arg, rest.split("\\s+"));
                break;
            case "push":
                // Every word after "push" is split at its first '=' into a string extra. For
                // example, "push type=9 id=3" adds type "9" and id "3" next to
                // "mipush_kind"="click". arg and rest are joined again because the split limit
                // leaves the remaining pairs in rest.
                Intent push = new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
                        .putExtra("mipush_kind", "click");
                for (String pair : (arg + " " + rest).trim().split("\\s+")) {
                    push.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                app.sendBroadcast(push);
                break;
            case "link":
                // The intent has no component. manageActivities() resolves it through the package
                // manager, or prints and drops it when nothing matches.
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                // run() catches this and reports it as a failed step.
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    /** "wifi off", or "wifi <ssid> <bssid> [wpa|open|eap]": the network the device is connected to. */
    private void setWifi(String ssid, String[] rest) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network starts out as disconnected, and the "off" branch broadcasts it that way.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        if (ssid.equals("off")) {
            // "off" leaves an empty connection info and no active network.
            shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
            shadowOf(connectivity).setActiveNetworkInfo(null);
        } else {
            String bssid = rest[0];
            // security defaults to "wpa". Any word other than "open" or "eap" also gives WPA-PSK.
            String security = rest.length > 1 ? rest[1] : "wpa";
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid); // WifiInfo quotes it
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setMacAddress("02:1a:11:f0:00:01");
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
            shadowOf(info).setNetworkId(1);
            // The same frequency is used in the scan result below, so the connection and the scan
            // agree.
            shadowOf(info).setFrequency(2437);
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf(wifi).setDhcpInfo(dhcp(0x0500007f, 0x0100007f));
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration keeps the SSID in double quotes, while the ScanResult below keeps
            // it bare.
            config.SSID = "\"" + ssid + "\"";
            config.networkId = 1;
            config.status = WifiConfiguration.Status.CURRENT;
            config.allowedKeyManagement.set(security.equals("open") ? WifiConfiguration.KeyMgmt.NONE
                    : security.equals("eap") ? WifiConfiguration.KeyMgmt.WPA_EAP : WifiConfiguration.KeyMgmt.WPA_PSK);
            // Adds the configuration to the shadow WifiManager, so the app can find the connected
            // network among the configured ones.
            wifi.addNetwork(config);
            ScanResult scan = new ScanResult();
            scan.SSID = ssid;
            scan.BSSID = bssid;
            scan.frequency = 2437;
            scan.capabilities = security.equals("open") ? "[ESS]" : security.equals("eap") ? "[WPA2-EAP-CCMP][ESS]" : "[WPA2-PSK-CCMP][ESS]";
            shadowOf(wifi).setScanResults(Collections.singletonList(scan));
            // Replaces the disconnected info for the broadcasts below and for the active network.
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        // sticky, as the system sends them: a receiver registered later hears the current state
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // This broadcast carries no extras. A receiver reads the state from ConnectivityManager,
        // which is set above.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static android.net.DhcpInfo dhcp(int ip, int gateway) {
        // Only the address, gateway and netmask are filled in. The other fields keep their
        // defaults.
        android.net.DhcpInfo info = new android.net.DhcpInfo();
        info.ipAddress = ip;
        info.gateway = gateway;
        info.netmask = 0xf8ffffff;
        return info;
    }

    /** The SMS code the sign-in stand-in wrote to the log last (the device's SMS inbox). */
    private static String lastSmsCode() {
        String code = "";
        // Scans every log line and keeps the last match, so the newest code wins. String.valueOf
        // turns a null message into "null", which never matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher matcher = SMS_CODE.matcher(String.valueOf(item.msg));
            if (matcher.find()) {
                code = matcher.group(1);
            }
        }
        return code;
    }

    /** A view of the shown dialog or the top screen, by id name or, quoted, by its text. */
    private <T extends View> T find(String name, Class<T> type) {
        // The dialog is searched before the screen behind it, so its view wins when both have the
        // same id or text.
        List<View> roots = new ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        // getIdentifier returns 0 for an unknown name. An unquoted name with id 0 then finds
        // nothing and ends in the exception below.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : roots) {
            // A quoted name such as "OK" (with its quotes) is matched on exact text with the
            // quotes removed. Otherwise the name is treated as an id.
            View view = name.startsWith("\"") ? withText(root, name.replace("\"", "")) : id == 0 ? null : shown(root, id);
            if (view != null) {
                // Throws ClassCastException when the view found is not of the asked type.
                return type.cast(view);
            }
        }
        throw new IllegalArgumentException("no view " + name + " on screen");
    }

    /** The latest dialog, while it shows over the top screen. */
    private Dialog shownDialog() {
        // Only the latest dialog is considered, and only while it shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context context = dialog.getContext();
        // Unwraps wrappers such as a themed context until it reaches an activity. A dialog
        // belonging to a screen other than the top one is ignored.
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == top() ? dialog : null;
    }

    private static View shown(View view, int id) {
        // Depth-first in child order. A view that is not VISIBLE hides its whole subtree, and the
        // first match wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text exactly, not a part of it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // A tap on a row's text reaches the clickable row that holds it.
            View target = view;
            // Climbs until it finds a clickable view or until the parent is no longer a View,
            // which is the top of the tree. Without a clickable ancestor the TextView itself is
            // returned.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper in step with the clock for ms, doing the activity manager's part. The
     * due tasks run in bounded turns: a view that reposts itself at once (a pull scroll) never idles.
     */
    private void settle(long ms) throws Exception {
        // ms is turned into nanoseconds, and the bound is wall time. Each pass runs at most 50 due
        // tasks, moves the shadow clock 10 ms and sleeps 10 ms so background threads can post
        // their results. For example, settle(500) makes at most about 50 passes and so moves the
        // clock by up to about 500 ms. The do-while makes at least one pass, even for 0 ms.
        long end = System.nanoTime() + ms * 1000000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            for (int i = 0; i < 50 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(10);
            // Runs after every pass, so a screen started by a task is built and opened within the
            // same settle.
            manageActivities();
        } while (System.nanoTime() < end);
    }

    private void manageActivities() throws Exception {
        Intent intent;
        // Drains every activity started since the last call, in the order they were started.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
                if (resolved == null) {
                    System.out.println("no screen handles " + intent);
                    continue;
                }
                // The resolved component is written into the intent, so the built activity's
                // getIntent() names it.
                component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
                intent.setComponent(component);
            }
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            int existing = -1;
            // Keeps the last match, that is, the topmost instance of that class.
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass().getName().equals(component.getClassName())) {
                    existing = i;
                }
            }
            // An existing instance is reused for CLEAR_TOP, for singleTask, or for singleTop when
            // it is already on top. For example, with [Main, Login] and an intent for Main with
            // CLEAR_TOP, Login is destroyed and Main receives newIntent.
            boolean reuse = existing >= 0 && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == stack.size() - 1);
            if (reuse) {
                while (stack.size() > existing + 1) {
                    stack.remove(stack.size() - 1).pause().stop().destroy();
                }
                stack.get(existing).newIntent(intent);
                resumeTop();
            } else {
                // A finishing top is left alone here. The sweep below destroys it.
                if (!stack.isEmpty() && !top().isFinishing()) {
                    stack.get(stack.size() - 1).pause().stop();
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                stack.add(open(Robolectric.buildActivity(type, intent)));
            }
        }
        // Walks from the top down, so each removal leaves the indexes not yet visited unchanged.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                ActivityController<? extends Activity> finished = stack.remove(i);
                // A screen that is already destroyed is only dropped from the list.
                if (!activity.isDestroyed()) {
                    finished.pause().stop().destroy();
                }
                // After the removal, i equal to the size means the removed entry was the top. i >
                // 0 ensures that a screen is left to receive the result.
                if (i == stack.size() && i > 0) {
                    try {
                        // Hands the finished screen's result code and data to the new top, as
                        // onActivityResult would see them.
                        shadowOf(top()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // it was started without a request code
                    }
                    resumeTop();
                }
            }
        }
    }

    /**
     * setup() without the unbounded idle of visible(): a view that reposts itself at once (a pull
     * scroll) would keep it from returning. settle() runs what the new screen posts.
     */
    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> controller) {
        // Brings the activity to resumed by hand. Its window is then made visible by setting the
        // window type and the activity's decor field, and by calling makeVisible, so its views are
        // laid out and can be drawn.
        Activity activity = controller.create().start().postCreate(null).resume().get();
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        // Marks it as the top resumed activity.
        return controller.topActivityResumed(true);
    }

    private void resumeTop() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        // A finishing top is not brought back. The next sweep removes it.
        if (!top.get().isFinishing()) {
            top.restart().resume();
        }
    }

    private void show(String title) throws Exception {
        // The step counts even when no screen is left, so the numbering still matches the script.
        step++;
        System.out.println("== " + step + ". " + title);
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top();
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
        // The screen line is the activity's name followed by each visible support fragment, for
        // example "MainActivity / MineFragment".
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    screen.append(" / ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        System.out.println("screen: " + screen);
        View decor = activity.getWindow().getDecorView();
        Dialog dialog = shownDialog();
        boolean dialogShown = dialog != null;
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("texts: " + String.join(" | ", texts));
        if (dialogShown) {
            texts.clear();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            System.out.println("dialog: " + String.join(" | ", texts));
        }
        // The latest toast stays the same across steps, so it is printed only when its text
        // changes.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
        // A size of at least 1×1 is kept because createBitmap rejects a width or height of 0,
        // which a decor that has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialogShown) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // Centres the dialog over the screen. For example, a 360×640 decor and a 300×200
            // dialog translate by (30, 220).
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // The file name is the step as two digits, then the title with each run of other
        // characters turned into "_". For example, step 3 "tap login_button" becomes
        // "03-tap_login_button.png".
        File file = new File(SCREENS, String.format("%02d-%s.png", step, title.replaceAll("[^A-Za-z0-9_]+", "_")));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file);
    }

    private static void collectTexts(View view, List<String> texts) {
        // Skips views that are not VISIBLE together with their subtree, as a user would not see
        // them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText().toString().trim();
            // An empty field is shown by its hint in brackets, for example "[Phone]". A checkbox
            // gets "[x] " or "[ ] " in front, so an unchecked "Remember" reads "[ ] Remember".
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) {
                value = "[" + text.getHint() + "]";
            }
            if (view instanceof CompoundButton) {
                value = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + value;
            }
            if (!value.isEmpty()) {
                // Newlines become spaces, so each text stays on one line between the " | "
                // separators.
                texts.add(value.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
