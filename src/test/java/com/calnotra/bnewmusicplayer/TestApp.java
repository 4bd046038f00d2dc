package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;


import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.afeedback.FreeMusic;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil;
import com.calnotra.bnewmusicplayer.playlist.h_db.H_MyDbFunctions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Starts the app the way Android does and waits for what its threads post. */
public final class TestApp {
    /** The server given to the JVM: each Robolectric sandbox loads this class anew, after tests may have changed music.server. */
    public static final String SERVER = System.getProperty("music.server.given", System.getProperty("music.server", "http://127.0.0.1:8089"));

    static {
        System.setProperty("music.server.given", SERVER);
    }

    private TestApp() {
    }

    /** Process-wide state a new process would start with (the sandbox keeps statics between tests). */
    public static void reset() {
        System.setProperty("music.server", SERVER);
        G_MyApplication.Companion.setMFreeMusic(new FreeMusic());
        G_MyApplication.Companion.setPlayMode(com.calnotra.bnewmusicplayer.aplayback.G_PlayMode.QUEUE);
        Constants.isShowTY = false;
        // The playlist database handle is a process singleton: close it, so this test opens its own file.
        try {
            Field single = field(H_MyDbFunctions.class, "myDbFunctions");
            if (single.get(null) != null) ((SQLiteDatabase) field(H_MyDbFunctions.class, "db").get(single.get(null))).close();
            single.set(null, null);
            // No last tap yet, and FileProvider's roots are those of this test's storage.
            field(G_ClickDurationUtil.class, "lastClickTime").setLong(null, 0);
            ((java.util.Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        H_MyDbFunctions.setListener(null);
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, G_SimpleBackgroundPlayService.class);
        bindable(app, G_DownloadMusicService.class);
    }

    static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric binds no real service: create it and hand its binder to every bindService for it. */
    static <S extends Service> S bindable(Application app, Class<S> type) {
        Intent intent = new Intent(app, type);
        S service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** The manifest's MAIN/LAUNCHER activity, started with the launcher's intent. */
    public static Activity startLauncher() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        try {
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, launch).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits (real time, idling the main looper) for the activity that {@code from} starts, then starts it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 15000);
        if (!expected.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(expected, next[0]).setup().get();
        idle();
        return activity;
    }

    /** Starts the app from the launcher and follows the splash to the main screen. */
    public static G_MainActivity startMain() {
        Activity splash = startLauncher();
        return follow(splash, G_MainActivity.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the condition, running the main looper's due work between polls. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A server on this machine that answers every request with {@code answer}'s body, set as music.server (the caller stops it). */
    public static HttpServer serve(Function<HttpExchange, String> answer) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.apply(exchange).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("music.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Points music.server at a port of this machine where no server listens. */
    public static void serverDown() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            System.setProperty("music.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    /** The Host header of a request to {@link #serve}. */
    public static String host(HttpExchange exchange) {
        return exchange.getRequestHeaders().getFirst("Host").split(":")[0];
    }

    /** Draws the activity's window into target/screens/NAME.png (needs native graphics). */
    public static void screenshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480, height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
