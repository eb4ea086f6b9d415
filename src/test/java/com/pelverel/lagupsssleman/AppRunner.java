/*
 * Replays a scripted session of the app inside one Robolectric test and prints what each screen
 * shows. run reads the screen and steps properties, launches the screen, then hands each step to
 * perform, whose switch turns a step word into a user or system action. After each step, settle
 * runs the looper and delivers queued service starts, stops and activity launches, and show prints
 * the top screen and saves its picture. The activity stack, the service controllers and the start
 * ids are state that all these methods share, and each service class runs as one cached instance.
 */
package com.pelverel.lagupsssleman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command's host: runs the app under Robolectric as the device would. It starts the
 * named activity as the launcher does, plays the system's part for services (creates them, hands
 * bound clients their binders, delivers started intents) and the media decoder's (every data
 * source decodes to a track of the set length), performs the steps and, after each, prints what
 * the screen shows and saves a picture of it under target/run/.
 * Run with: mvn -q -Prun test -Dscreen=NAME -Dsteps="step;step".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowManagedDialogs.class, ShadowServiceBindings.class})
public class AppRunner {

    private static final String PACKAGE = "com.pelverel.lagupsssleman";

    private final Application app = RuntimeEnvironment.getApplication();
    // Stack of open screens, with the current one on top: launch pushes each new activity and show
    // pops those that are finishing, so back or finish reveals the screen beneath.
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    // One controller per service class name, created on first use by service(), so a bind, a start
    // intent and a call step all reach the same instance; entries go when the service is stopped
    // or stops itself.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // The start id last delivered to each started service, by class name; settle destroys a
    // service only when it stopped itself with this id.
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    // One counter for all services, so each start gets a new id, the first being 1.
    private int startIds;
    // Length in milliseconds of every decoded data source, 180000 being three minutes; the media
    // step changes it for sources set afterwards, as the provider in run reads the field each
    // time.
    private int mediaDuration = 180000;
    // Counts shown screens; it numbers the step headers and picture files, and only show raises
    // it, so the start screen is 0.
    private int stepNumber;
    // The chosen screen's launch intent, kept so the start step can launch it again.
    private Intent start;

    @Test
    public void run() throws Exception {
        // An empty screen property selects the launcher listing below instead of a run.
        String screen = System.getProperty("screen", "");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(mediaDuration, 0));
        // The device: shared storage is mounted, and a freshly installed app may not change
        // system settings until the user allows it (step writesettings).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ERRORED);
        // Binders are registered before the first screen starts, since a screen may bind a service
        // while it is being created.
        bindableServices();
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // The package prefix is dropped so a printed name can be passed back as -Dscreen;
                // the quoted text is the launcher label.
                System.out.println("launcher: " + info.activityInfo.name.replace(PACKAGE + ".", "")
                        + "  \"" + info.loadLabel(app.getPackageManager()) + "\"");
            }
            return;
        }
        start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, PACKAGE + "." + screen);
        System.out.println("== 0 start");
        launch(start);
        show();
        // Blank steps are skipped, so a trailing or doubled semicolon does nothing; each header
        // carries the number that the following picture gets.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== " + stepNumber + " " + step.trim());
                perform(step.trim());
                show();
            }
        }
    }

    private void perform(String step) throws Exception {
        // Only the first colon splits word from argument, so arguments such as longpress:3:Share
        // or ringtone:a/b.mp3:1 keep their own colons.
        String[] parts = step.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        // Null once every screen has closed; steps that act on a screen need one open.
        Activity activity = activities.isEmpty() ? null : current();
        switch (parts[0]) {
            case "start":
                // A copy of the launch intent, so the screen starts again as a new instance on top
                // of the stack.
                launch(new Intent(start));
                break;
            case "row":
                row(activity, Integer.parseInt(arg)).performClick();
                break;
            case "longpress":
                longPress(activity, arg);
                break;
            case "seek":
                seek(activity, Integer.parseInt(arg));
                break;
            case "dialog":
                dialogButton(arg);
                break;
            case "permission":
                answerPermissionRequest(activity, arg);
                break;
            case "writesettings":
                allowWriteSettings(activity);
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(arg));
                break;
            case "click":
                activity.findViewById(id(arg)).performClick();
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                // Real time and device time advance together in 20 ms slices; for example
                // wait:1000 runs about fifty rounds, settling in each, and moves the main looper's
                // clock about one second.
                long end = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < end) {
                    settle();
                    Thread.sleep(20);
                    // The device's clock runs too, so delayed work (progress ticks) and playback move.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                }
                break;
            case "grant":
                shadowOf(app).grantPermissions(arg);
                break;
            case "media":
                mediaDuration = Integer.parseInt(arg);
                break;
            case "service":
                app.startService(serviceIntent(arg));
                break;
            case "stop":
                app.stopService(new Intent().setClassName(app, PACKAGE + "." + arg));
                break;
            case "call":
                call(arg);
                break;
            case "ringtone":
                // ringtone:<asset folder>/<file>:<1, 2 or 4>, as a screen's context menu starts it
                String[] sound = arg.split(":", 2);
                // For sounds/bell.mp3 the file is bell.mp3 and the folder sounds; with no slash,
                // lastIndexOf gives -1, so the file is the whole text and the folder is empty.
                String file = sound[0].substring(sound[0].lastIndexOf('/') + 1);
                app.startService(new Intent(app, SetRingtoneService.class)
                        .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, file, "", AudioItem.ItemType.ASSET))
                        .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, sound[0].substring(0, Math.max(0, sound[0].lastIndexOf('/'))))
                        .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, Integer.parseInt(sound[1])));
                break;
            case "sound":
                // sound:<1, 2 or 4>: the default sound of that type and the file behind it
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, Integer.parseInt(arg));
                // A null resource is allowed in try-with-resources and is simply not closed, so a
                // type with no default sound prints only its null uri.
                try (Cursor row = uri == null ? null : app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    File data = row != null && row.moveToFirst() ? new File(row.getString(0)) : null;
                    // BigInteger prints the digest as hex without leading zeros, so a hash can
                    // show fewer than 32 digits.
                    System.out.println("default sound " + arg + ": " + uri + (data == null ? "" : " -> " + data + " ("
                            + data.length() + " bytes, md5 " + new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(data.toPath()))).toString(16) + ")"));
                }
                break;
            case "notification":
                // Without an argument the first active notification is used; sending its content
                // intent queues what it starts, which settle then delivers.
                notificationManager().getActiveNotifications()[arg.isEmpty() ? 0 : Integer.parseInt(arg)]
                        .getNotification().contentIntent.send();
                break;
            case "listen":
                // The argument splits at its last colon: listen:PREFIX:A,B registers PREFIX + A
                // and PREFIX + B.
                listen(arg.substring(0, arg.lastIndexOf(':')), arg.substring(arg.lastIndexOf(':') + 1).split(","));
                break;
            case "seed":
                // The screen's part before EXPAND: its empty playlist, handed to its manager.
                Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
                seed.ownerClassName = PACKAGE + "." + arg;
                // The manager class is named after the screen plus _PlaylistManager, and
                // setCurrentPlaylist is invoked as a static method, hence the null target.
                Class.forName(PACKAGE + "." + arg + "_PlaylistManager")
                        .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, seed.build());
                break;
            case "handover":
                // The screen's part after LOAD: the manager's playlist, handed to the bound AudioService.
                ((AudioService) services.get(PACKAGE + ".AudioService").get()).setPlaylist((Playlist)
                        Class.forName(PACKAGE + "." + arg + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist").invoke(null));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        // Settling after every step lets that step's posted work, started services and launched
        // screens finish before show prints.
        settle();
    }

    /** Prints each local broadcast prefix + name, with its extras, when it arrives. */
    private void listen(String prefix, String[] names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // A filter matches only if it holds every category of the intent, so this lets broadcasts
        // that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder text = new StringBuilder("broadcast: " + intent.getAction().substring(prefix.length()));
                Bundle extras = intent.getExtras();
                // Keys are sorted for stable output and printed from their last dot on, so
                // com.x.EXTRA_POS appears as EXTRA_POS.
                for (String key : extras == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(extras.keySet())) {
                    text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }, filter);
    }

    /** service:Class[/action][?key=value&key=int:5&key=long:5&key=bool:true&key=res:array/name] */
    private Intent serviceIntent(String arg) {
        // For example AudioService/PLAY?pos=int:3&name=x gives the component PACKAGE.AudioService,
        // the action PLAY, an int extra pos of 3 and a string extra name of x.
        String[] query = arg.split("\\?", 2);
        String[] target = query[0].split("/", 2);
        Intent intent = new Intent().setClassName(app, PACKAGE + "." + target[0]);
        if (target.length > 1) {
            intent.setAction(target[1]);
        }
        if (query.length > 1) {
            for (String pair : query[1].split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv[1];
                if (value.startsWith("int:")) {
                    intent.putExtra(kv[0], Integer.parseInt(value.substring(4)));
                } else if (value.startsWith("long:")) {
                    intent.putExtra(kv[0], Long.parseLong(value.substring(5)));
                } else if (value.startsWith("res:")) {
                    // With a null type getIdentifier takes the type from the name, as in
                    // array/name; an unknown name yields 0.
                    intent.putExtra(kv[0], app.getResources().getIdentifier(value.substring(4), null, PACKAGE));
                } else if (value.startsWith("bool:")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(value.substring(5)));
                } else {
                    // A value with no known prefix stays a string.
                    intent.putExtra(kv[0], value);
                }
            }
        }
        return intent;
    }

    /**
     * call:Class.method[:a,b] as a bound client would: calls the public method with that many
     * arguments on the running instance (created if none runs) and prints what it returns.
     * Arguments are strings, or null, or parsed for boolean, int and long parameters.
     */
    private void call(String arg) throws Exception {
        String[] parts = arg.split(":", 2);
        int dot = parts[0].lastIndexOf('.');
        // The -1 limit keeps trailing empty strings, so a:b, passes two arguments, the second
        // empty.
        String[] args = parts.length > 1 ? parts[1].split(",", -1) : new String[0];
        // The target is the cached instance, or one created now without being started or bound.
        Object target = service(new Intent().setClassName(app, PACKAGE + "." + parts[0].substring(0, dot))).get();
        for (java.lang.reflect.Method method : target.getClass().getMethods()) {
            // Methods match by name and argument count only; the first public match, inherited
            // ones included, is invoked.
            if (method.getName().equals(parts[0].substring(dot + 1)) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = method.getParameterTypes()[i];
                    // Parameters of any other type get the raw string.
                    values[i] = args[i].equals("null") ? null : type == boolean.class ? Boolean.valueOf(args[i])
                            : type == int.class ? Integer.valueOf(args[i]) : type == long.class ? Long.valueOf(args[i]) : args[i];
                }
                // A void method prints null as its result.
                System.out.println("call: " + arg + " -> " + method.invoke(target, values));
                return;
            }
        }
        throw new IllegalArgumentException("no such method: " + arg);
    }

    /** A view or menu id of the app, or of the framework as "android:name". */
    private int id(String name) {
        // The prefix android: is eight characters long, hence substring(8); getIdentifier returns
        // 0 for an unknown name.
        return name.startsWith("android:")
                ? app.getResources().getIdentifier(name.substring(8), "id", "android")
                : app.getResources().getIdentifier(name, "id", PACKAGE);
    }

    /** The view of row n of the screen's list (the first RecyclerView). */
    private static View row(Activity activity, int n) {
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Scrolling and then idling the looper lets the list lay the row out; findViewByPosition
        // gives null for a row that is not laid out.
        list.scrollToPosition(n);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(n);
    }

    /** longpress:ROW:ITEM long-presses a list row and chooses the context-menu item titled ITEM. */
    private void longPress(Activity activity, String arg) {
        String[] a = arg.split(":", 2);
        // A framework menu that createContextMenu fills through the row's context-menu listeners,
        // as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, Integer.parseInt(a[0])).createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle());
            // When titles repeat the last match is chosen; without an ITEM part the menu is only
            // printed.
            if (a.length > 1 && menu.getItem(i).getTitle().toString().equals(a[1])) {
                chosen = menu.getItem(i);
            }
        }
        System.out.println("context menu: " + menu.getHeaderTitle() + ": " + titles);
        if (chosen != null) {
            activity.onContextItemSelected(chosen);
        }
    }

    /** The user drags the screen's seek bar to the position. */
    private static void seek(Activity activity, int position) {
        SeekBar bar = find(activity.getWindow().getDecorView(), SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven directly in the order a drag produces, start, user change, stop,
        // with the bar's progress set first so a listener reading it sees the new value.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(position);
        listener.onProgressChanged(bar, position, true);
        listener.onStopTrackingTouch(bar);
    }

    /** dialog:ok or dialog:cancel presses that button of the dialog shown last. */
    private static void dialogButton(String which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any word other than ok presses the negative button.
        int button = "ok".equals(which) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        // Support and framework alert dialogs are separate classes, each with its own getButton.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
    }

    /**
     * permission:grant or permission:deny answers the screen's open runtime permission request as the
     * system's permission screen does: its result comes back through the Activity's own result path,
     * which ends the open request. After a denial, the device asks the screen to show its reason.
     */
    private void answerPermissionRequest(Activity activity, String answer) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Other for-result starts queued before the permission request are read and dropped until
        // it is found.
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction())) {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        }
        String[] permissions = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        boolean granted = "grant".equals(answer);
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) {
                shadowOf(app).grantPermissions(permissions[i]);
            }
            // The rationale flag is true only after a denial, so the screen may explain the
            // permission when it asks again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], !granted);
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
    }

    /** In the system's write-settings screen the user allows it, then comes back. */
    private void allowWriteSettings(Activity activity) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Application.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, AppOpsManager.MODE_ALLOWED);
        // The next for-result start is taken as the settings screen's request and answered with
        // RESULT_OK and no data.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    // Depth-first search, parent before children; the first match wins and null means none.
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity current() {
        // The top of the stack; callers check first that it is not empty.
        return activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws ClassNotFoundException {
        // The component must name a class on the test classpath; setup takes the activity through
        // create, start, resume and becoming visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activities.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** The services a client may bind: each is created, and its binder handed to binders. */
    private void bindableServices() throws Exception {
        // The services array is null when the package declares none, hence the empty fallback.
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(PACKAGE, PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
            Class<?> type = Class.forName(info.name);
            // IntentService subclasses are left to start intents, which settle delivers.
            if (!IntentService.class.isAssignableFrom(type)) {
                ComponentName name = new ComponentName(app, info.name);
                // The instance comes from service(), so later starts and calls reach the same
                // object that produced this binder.
                IBinder binder = service(new Intent().setComponent(name)).get().onBind(new Intent().setComponent(name));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
                // A bind intent with an action (the screens bind AudioService with START or PLAY)
                // gets the default binder, which is AudioService's.
                if (info.name.equals(PACKAGE + ".AudioService")) {
                    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        // Controllers are keyed by class name; the intent reaches the service only when the
        // instance is first built.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Runs what is due on the main thread and delivers started services and activities. */
    private void settle() throws Exception {
        // At most 20 rounds, each handling one started service, one stopped service and one
        // started activity; a round with nothing to do ends it early, and the cap keeps work that
        // keeps queuing more from looping forever.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // A service that called stopSelf(startId) with its latest start id is destroyed, as the
            // system does (an IntentService does so once its queue is empty).
            boolean selfStopped = false;
            for (String name : new java.util.ArrayList<>(lastStartIds.keySet())) {
                // A name whose controller is already gone, for example after a stop step, is just
                // forgotten.
                Service service = services.containsKey(name) ? services.get(name).get() : null;
                if (service == null || (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == lastStartIds.get(name)
                        && !ShadowServiceBindings.isBound(name))) {
                    lastStartIds.remove(name);
                    if (service != null) {
                        services.remove(name).destroy();
                        selfStopped = true;
                    }
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            Intent activity = shadowOf(app).getNextStartedActivity();
            if (started == null && stopped == null && activity == null && !selfStopped) {
                return;
            }
            if (started != null && ShadowServiceBindings.isBindIntent(started)) {
                // A bind starts nothing: the client got the binder from bindableServices.
            } else if (started != null) {
                // The id is counted before delivery; for example the first start of a run gets 1,
                // and a service started again with 2 before it calls stopSelf(1) keeps running.
                lastStartIds.put(started.getComponent().getClassName(), ++startIds);
                service(started).withIntent(started).startCommand(0, startIds);
            }
            if (stopped != null && services.containsKey(stopped.getComponent().getClassName())) {
                services.remove(stopped.getComponent().getClassName()).destroy();
            }
            // An implicit intent has no component and lands in the other-app branch.
            if (activity != null && activity.getComponent() != null
                    && activity.getComponent().getClassName().startsWith(PACKAGE)) {
                launch(activity);
            } else if (activity != null) {
                // Another app's screen: say what it was asked to do.
                System.out.println("other app asked: " + activity.getAction() + " " + activity.getDataString()
                        + (activity.hasExtra(Intent.EXTRA_TEXT) ? " text: " + activity.getStringExtra(Intent.EXTRA_TEXT) : ""));
            }
        }
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private void show() throws Exception {
        // Finishing screens are taken through pause, stop and destroy and removed, so the one
        // beneath becomes current.
        while (!activities.isEmpty() && current().isFinishing()) {
            activities.pop().pause().stop().destroy();
        }
        if (activities.isEmpty()) {
            System.out.println("(no screen: the app is closed)");
            stepNumber++;
            return;
        }
        Activity activity = current();
        // Falls back to the window title when the screen has no support action bar.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("screen: " + activity.getClass().getSimpleName() + "  title: " + title);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor, "  ");
        // Only the latest dialog is checked, and only while it is showing; its picture gets the
        // -dialog suffix.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  | ");
            save(dialog.getWindow().getDecorView(), "-dialog");
        }
        // ShadowToast keeps the latest toast of the run, so the same text can repeat after later
        // steps.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification sbn : notificationManager().getActiveNotifications()) {
            Notification n = sbn.getNotification();
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        save(decor, "");
        stepNumber++;
    }

    private static void printTexts(View view, String indent) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private void save(View view, String suffix) throws Exception {
        // A view not yet laid out has zero size and gives no picture.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/run");
        dir.mkdirs();
        // Named by step: step 3 gives target/run/03.png and, for its dialog, 03-dialog.png,
        // relative to the working directory.
        File file = new File(dir, String.format("%02d%s.png", stepNumber, suffix));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }
}
