package net.dx.groupshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageParser;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import com.umeng.update.UmengUpdateAgent;

import net.dx.cye.helper.RoomManage;
import net.dx.device.HotspotWifiManager;
import net.dx.device.Microphone;
import net.talrolor.utils.ZWifiApUtil;

/**
 * Starts the app as a phone does, with Robolectric as the phone: the manifest's launcher activity, then
 * each activity it starts in turn (results go back to the caller), the services it starts, the main
 * looper running. Each screen is saved as target/screens/NN-Name.png and its name printed. The phone's
 * facts are settings (README), each defaulting to this machine alone: it is on the Wi-Fi network HomeWifi
 * at 127.0.0.1, its radio is HotspotWifiManager, its hotspot's only station is this machine.
 * Its storage holds a photo, a song, a text, an app package and a larger film. The app server's settings
 * point at its stand-in on this machine (stubs/net/dx/appserver); a package that the app hands to the system
 * is installed on the phone. Input, -Dstart.input, steps separated by ';': "swipe" (next page), "scroll ID"
 * (a list, to its end), "tap ID" (or the text a view shows, such as a list row), "text ID VALUE", "back",
 * "wait SECONDS" (the phone runs on meanwhile), "hold ID SECONDS" (press, hold, let go).
 * The microphone records silence (Microphone); the media player learns each sound's length from its bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = Microphone.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    HotspotWifiManager wifiManager;
    final List<Screen> screens = new ArrayList<Screen>();
    final List<Intent> others = new ArrayList<Intent>();
    final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    int shots;
    final Map<String, Integer> installed = new HashMap<String, Integer>();// package: user id

    static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode;
        boolean resumed;

        Activity activity() {
            return controller.get();
        }
    }

    /** The first run: the guide, nickname, gender and signature, to the home screen. */
    static final String FIRST_RUN = "swipe;swipe;tap ay_guide_btn_experience;text ay_fill_info_et_nickname 小明;"
            + "tap ay_fill_info_btn_female;tap dlg_custom_btn_left;tap comm_top_btn_right;"
            + "text ay_fill_info_et_signature 一起分享;tap comm_top_btn_right;tap dlg_custom_btn_left";

    @Test
    public void start() throws Exception {
        launch();
        inputs(System.getProperty("start.input", ""));
    }

    void inputs(String steps) {
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                input(step.trim());
            }
        }
    }

    /** The user taps the app's icon on the launcher. */
    void launch() throws Exception {
        RoomManage.hotspotIp = System.getProperty("net.dx.hotspot_ip", "127.0.0.1");// the hotspot gateway
        appServer();
        if (System.getProperty("net.dx.arp_table") == null) {// the hotspot's stations: this machine alone
            File arp = File.createTempFile("arp", "");
            arp.deleteOnExit();
            Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                    + "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        lo\n").getBytes("UTF-8"));
            ZWifiApUtil.arpTable = arp.getPath();
        }
        String air = System.getProperty("net.dx.air");// the folder that the phones' radios share
        wifiManager = new HotspotWifiManager(app, air != null ? new File(air) : Files.createTempDirectory("air").toFile(),
                System.getProperty("net.dx.wifi_mac", "02:00:00:00:00:00"),
                System.getProperty("net.dx.wifi_ip", "127.0.0.1"), new File(ZWifiApUtil.arpTable)) {
            @Override
            protected NetworkInfo network(NetworkInfo.DetailedState state) {// the system's active network
                NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.valueOf(state.name()));
                shadowOf(connectivity).setActiveNetworkInfo(network);
                return network;
            }
        };
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_SERVICE, wifiManager);
        wifiManager.join("HomeWifi", null, 1);
        if (System.getProperty(UmengUpdateAgent.RELEASE_PROPERTY) == null) {// the latest release is this one
            PackageInfo running = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            File release = File.createTempFile("release", ".properties");
            release.deleteOnExit();
            Files.write(release.toPath(), ("versionCode=" + running.versionCode + "\nversionName=" + running.versionName)
                    .getBytes("UTF-8"));
            System.setProperty(UmengUpdateAgent.RELEASE_PROPERTY, release.getPath());
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L << 20;// free memory: the thumbnails are made only above 10 MB
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> {// a file opened by the player: its path
            try {
                Field number = FileDescriptor.class.getDeclaredField("fd");
                number.setAccessible(true);
                return Files.readSymbolicLink(new File("/proc/self/fd/" + number.get(fd)).toPath()).toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(source), 0));
        storeFiles(Environment.getExternalStorageDirectory());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        main.setClassName(app, app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name);
        open(main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        run();
    }

    void input(String step) {
        String[] words = step.split(" ", 3);
        View root = top().getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (words[0].equals("wait")) {
            run(Long.parseLong(words[1]) * 1000);
            return;
        } else if (words[0].equals("swipe")) {
            ViewPager pager = find(root, ViewPager.class);
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (words[0].equals("scroll")) {
            AbsListView list = (AbsListView) root.findViewById(
                    app.getResources().getIdentifier(words[1], "id", app.getPackageName()));
            list.smoothScrollToPosition(list.getCount() - 1);
        } else if (words[0].equals("back")) {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            } else {
                top().onBackPressed();
            }
        } else {
            int id = app.getResources().getIdentifier(words[1], "id", app.getPackageName());
            root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root;
            root = popup != null && popup.isShowing() ? popup.getContentView() : root;
            View view = shown(root, id, words[1]);
            view = view != null || id == 0 ? view : shown(top().getWindow().getDecorView(), id, null);
            if (view == null) {
                throw new AssertionError("no " + words[1] + " on " + top().getClass().getSimpleName());
            }
            View row = view;
            while (!(id == 0 ? row.hasOnClickListeners() : row.isClickable()) && row.getParent() instanceof View
                    && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            view = id == 0 || row.getParent() instanceof AdapterView ? row : view;// the row or button that shows it
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else if (words[0].equals("hold")) {
                view.performLongClick();
                run(Long.parseLong(words[2]) * 1000);
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));// let go
            } else if (words[0].equals("text")) {
                ((EditText) view).setText(words[2]);
            } else {// a finger's tap: down, then up
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }
        run();
    }

    Activity top() {
        return screens.get(screens.size() - 1).activity();
    }

    void run() {
        run(0);
    }

    /** The phone's loop: messages, services, started and finished activities, until nothing more happens. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        for (int quiet = 0; quiet < 20 || System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);// background threads (AsyncTask) run meanwhile
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = step() ? 0 : quiet + 1;
        }
        snap();
    }

    private boolean step() {
        boolean changed = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            startService(service);
            changed = true;
        }
        for (Screen screen : new ArrayList<Screen>(screens)) {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(screen.activity()).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() == null
                        || !started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    others.add(started.intent);// another app's (a viewer, the chooser): the system shows it
                    System.out.println("other app " + started.intent);
                    otherApp(started);
                } else {
                    open(started.intent, started.requestCode);
                }
                changed = true;
            }
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            if (screen.activity().isFinishing()) {
                finish(screen, i > 0 ? screens.get(i - 1) : null);
                changed = true;
            }
        }
        Screen top = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (top != null && !top.resumed) {
            top.controller.restart().resume();
            top.resumed = true;
        }
        return changed;
    }

    /** The app store's settings point at the app server's stand-in on this machine, unless given. */
    static void appServer() {
        for (String[] setting : new String[][] {{"net.dx.app_list_url", "/list"}, {"net.dx.app_record_url", "/record"}}) {
            System.setProperty(setting[0], System.getProperty(setting[0], "http://127.0.0.1:27280" + setting[1]));
        }
    }

    /**
     * What the system does with another app's intent: a package handed over to be installed is installed
     * on the phone, as its package installer does (PACKAGE_ADDED goes out, then the caller gets its result);
     * an installed app that is opened runs, and its traffic counts on the device.
     */
    private void otherApp(ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        if ("application/vnd.android.package-archive".equals(intent.getType())) {
            try {
                PackageParser.Package parsed = new PackageParser().parsePackage(new File(intent.getData().getPath()), 0);
                Path copy = Files.createTempFile(parsed.packageName, ".apk");// where the system keeps it
                copy.toFile().deleteOnExit();
                Files.copy(Paths.get(intent.getData().getPath()), copy, StandardCopyOption.REPLACE_EXISTING);
                shadowOf(app.getPackageManager()).addPackageInternal(parsed);
                PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(parsed.packageName);
                info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = copy.toString();
                info.applicationInfo.uid = Process.myUid() + 1 + installed.size();// each app its own user id
                info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
                installed.put(parsed.packageName, info.applicationInfo.uid);
                Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", parsed.packageName, null))
                        .putExtra(Intent.EXTRA_UID, info.applicationInfo.uid);
                // to the receivers whose manifest filters take it (Robolectric registers them without their data)
                for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(added, 0)) {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, added);
                }
                System.out.println("installed " + parsed.packageName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            shadowOf(top()).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        } else if (intent.getComponent() != null && installed.containsKey(intent.getComponent().getPackageName())) {
            DeviceTrafficStats.count(installed.get(intent.getComponent().getPackageName()), 20480, 4096);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        if (!screens.isEmpty() && screens.get(screens.size() - 1).resumed) {
            Screen below = screens.get(screens.size() - 1);
            below.controller.pause().stop();
            below.resumed = false;
        }
        Screen screen = new Screen();
        try {
            screen.controller = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        screen.requestCode = requestCode;
        screen.resumed = true;
        screens.add(screen);
    }

    private void finish(Screen screen, Screen caller) {
        if (screen.resumed) {
            screen.controller.pause().stop();
        }
        screen.controller.destroy();
        screens.remove(screen);
        if (caller != null && screen.requestCode >= 0 && caller.activity() == top()) {
            ShadowActivity result = shadowOf(screen.activity());
            shadowOf(caller.activity()).callOnActivityResult(screen.requestCode, result.getResultCode(),
                    result.getResultIntent());
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
                // The system's last connectivity state reaches the new receivers, as the sticky broadcast does.
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
            }
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Saves the top screen, with its dialog or popup if one shows, as target/screens/NN-Name.png. */
    private void snap() {
        if (screens.isEmpty()) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View window = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : popup != null && popup.isShowing() ? popup.getContentView().getRootView() : null;
        if (window != null) {
            canvas.drawColor(0x66000000);
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        String name = String.format("%02d-%s", ++shots, top().getClass().getSimpleName());
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("screen " + name);
    }

    /** A few files of each kind, where a phone keeps them. */
    static void storeFiles(File storage) throws Exception {
        File camera = new File(storage, "DCIM/Camera");
        camera.mkdirs();
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(camera, "IMG_0001.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        byte[] song = new byte[417 * 383];// ten seconds of silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz
        for (int i = 0; i < song.length; i += 417) {
            song[i] = (byte) 0xff;
            song[i + 1] = (byte) 0xfb;
            song[i + 2] = (byte) 0x90;
        }
        new File(storage, "Music").mkdirs();
        Files.write(new File(storage, "Music/song.mp3").toPath(), song);
        new File(storage, "Download").mkdirs();
        Files.write(new File(storage, "Download/readme.txt").toPath(), "一起分享\n".getBytes("UTF-8"));
        new File(storage, "Movies").mkdirs();
        try (RandomAccessFile film = new RandomAccessFile(new File(storage, "Movies/film.mp4"), "rw")) {
            film.setLength(1L << 30);// a larger file: 1 GB of zeros, which take no room until written
        }
        Files.write(new File(storage, "Download/game.apk").toPath(), new byte[] {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0});// an empty zip
    }

    /** The length in ms of the sound at this path or address (AMR-NB, or MPEG-1 layer III), read as a player reads it. */
    static int duration(DataSource source) {
        byte[] sound;
        try {
            String path = address(source);
            try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
                sound = in.readAllBytes();
            }
        } catch (Exception e) {
            return 0;// no sound there
        }
        int ms = 0;
        if (sound.length > 6 && new String(sound, 0, 6, StandardCharsets.US_ASCII).equals("#!AMR\n")) {
            int[] frameSizes = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};// by frame type, 20 ms each
            for (int i = 6; i < sound.length; i += frameSizes[(sound[i] >> 3) & 15]) {
                ms += 20;
            }
        } else if (sound.length > 2 && (sound[0] & 0xff) == 0xff) {// at the bit rate of its first frame
            int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
            ms = kbps[(sound[2] >> 4) & 15] == 0 ? 0 : sound.length * 8 / kbps[(sound[2] >> 4) & 15];
        }
        return ms;
    }

    /** The path or address that a player was given. */
    static String address(DataSource source) throws ReflectiveOperationException {
        Field name = DataSource.class.getDeclaredField("dataSource");
        name.setAccessible(true);
        return (String) name.get(source);
    }

    /** The view that shows this text, if one does. */
    static View shown(View view, String text) {
        return shown(view, 0, text);
    }

    /** The first view shown with this id, or else (id 0) that shows this text; of a pager, its page on screen. */
    static View shown(View view, int id, String text) {
        if (view.getVisibility() != View.VISIBLE
                || view.getParent() instanceof ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX()) {
            return null;
        }
        if (id != 0 ? view.getId() == id : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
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
}
