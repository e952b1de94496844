/*
 * Shared helpers that every test uses to run the app under Robolectric and to talk to a real HTTP
 * server. The application gets its permissions granted and analytics set to dry run, so hits are
 * only logged and hitSent can find them. The server runs as a separate JVM on a temporary folder
 * of images, whose modification times fix their ids. Robolectric's main looper only moves when
 * told, so tests advance it with idle and idleUntil while network work runs on other threads. Each
 * test must call stop afterwards, so that queued image loads are delivered and the port is freed.
 */
package com.valtarel.zallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the app as Android does, and the stand-in wallpaper server on a folder of tiny images. */
public class TestApp {

    /**
     * Called on every launch; repeating the grants and the dry-run setting has no further effect.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Dry run keeps hits from being sent and makes the library log each one, which hitSent
        // reads.
        GoogleAnalytics.getInstance(app).setDryRun(true);
        return app;
    }

    /** The launcher Activity that the manifest names, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(String... deniedPermissions) throws Exception {
        Application app = app();
        // Denials come after app()'s grants, so a permission named here ends up denied; with no
        // arguments all four stay granted.
        shadowOf(app).denyPermissions(deniedPermissions);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible; the idle after it runs the
        // work the activity posted while starting.
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        idle();
        return controller;
    }

    /**
     * A folder of 8x8 PNG images, oldest first, named after the folder so that no image URL repeats
     * across tests (Volley's bitmap cache lives as long as the process).
     */
    public static File images(int count) throws Exception {
        File folder = Files.createTempDirectory("walls").toFile();
        // Images are numbered from 1, so count images get ids 1 to count; a count of 0 leaves the
        // folder empty.
        for (int i = 1; i <= count; i++) {
            addImage(folder, i);
        }
        return folder;
    }

    /** Image number i of the folder, named {folder}-{i}.png; a higher i is newer. */
    public static File addImage(File folder, int i) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The red channel varies with i so that the images differ: i = 3 gives 21, and it wraps at
        // 256, so i = 37 gives 3.
        bitmap.eraseColor(Color.rgb(i * 7 % 256, 100, 200));
        File file = new File(folder, folder.getName() + "-" + i + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after the stream is closed, so the write cannot move the time again. A fixed base
        // plus i seconds makes the server's time-ordered ids equal i, so addImage(folder, 26)
        // after images(25) adds a new newest image with id 26.
        file.setLastModified(1_000_000_000_000L + i * 1000L);
        return file;
    }

    /** java stubs/WallpaperServer.java folder, as the README runs it, on the port the app names. */
    public static Process startServer(File folder) throws Exception {
        // Uses the running JDK's java launcher, which can run a single source file directly; the
        // path is relative, so tests must run from the directory that holds stubs.
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        Process server = new ProcessBuilder(java, "stubs/WallpaperServer.java", folder.getPath(), "8765")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line. Serving is printed only after start, so
        // returning means the port already accepts requests, and null means the process ended.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("server: " + line, line != null && line.startsWith("Serving"));
        return server;
    }

    /**
     * Lets Volley's ImageLoader deliver its batch (100 ms) before the test ends: Robolectric drops
     * queued messages between tests, and a dropped batch stalls the loader for the next ones.
     */
    public static void stop(Process server) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        if (server != null) {
            server.destroy();
            // Waiting for the process to exit frees the port before the next test starts a server
            // on it.
            server.waitFor();
        }
    }

    /** Whether Play services analytics, in dry run, logged a hit holding the text. */
    public static boolean hitSent(String text) {
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // Matches only dry-run hit messages, and the text anywhere in them, so el=2 would also
            // match a hit with el=20.
            if (log.msg.startsWith("Dry run enabled. Would have sent hit") && log.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            // The 30-second limit is measured on the wall clock, not the looper's clock.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the main looper's clock 20 ms and sleeps 10 ms of real time, so
            // delayed messages fire and background threads and the server process can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
