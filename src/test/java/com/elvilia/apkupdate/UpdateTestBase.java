/*
 * Shared Robolectric setup for the update tests. Before each test, the ApkUpdateManager singleton
 * and initEnd are reset through reflection and the application gets an icon. A fresh UpdateServer
 * then serves a temporary folder, and VERSION_CONFIG_URL points at it; after each test the server
 * stops. Helpers write the files the server returns, build zips in memory, and wait by running the
 * main looper until a condition holds, while pages collects every URL the listener receives.
 */
package com.elvilia.apkupdate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's side in every test: the device as Robolectric gives it, the app's listener, and stubs/ serving the config. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdateTestBase {
    static final String LOCAL_PAGE = "file:///android_asset/web/index.html";
    /**
     * Where serveConfig puts the JSON; the tests rely on checkUpdate requesting this path when
     * VERSION_CONFIG_URL holds the packagename/version/buildType placeholders.
     */
    static final String CONFIG_PATH = "com_elvilia_apkupdate_example/3/release_config.json";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    UpdateServer server;
    Application app;
    Activity activity;
    ApkUpdateManager manager;
    /**
     * Copy-on-write, so listener calls from other threads and reads in the test do not clash.
     */
    final List<String> pages = new CopyOnWriteArrayList<>();
    final ApkUpdateListener listener = new ApkUpdateListener() {
        @Override
        public void showNextActivity(String url) {
            pages.add(url);
        }
    };

    @Before
    public void setUp() throws Exception {
        // each test is a new start of the app: no manager from an earlier one
        Field field = ApkUpdateManager.class.getDeclaredField("manager");
        field.setAccessible(true);
        // Passing null as the target object is how reflection sets a static field.
        field.set(null, null);
        ApkUpdateManager.initEnd = false;

        app = RuntimeEnvironment.getApplication();
        // Registers an application icon with the shadow package manager so icon lookups for this
        // package succeed.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.BLUE));
        server = new UpdateServer(tmp.newFolder("server"));
        // Set before getInstance and checkUpdate run, so every config request goes to this test's
        // server.
        ApkUpdateManager.VERSION_CONFIG_URL = server.url("packagename/version/buildType_config.json");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ApkUpdateManager.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void serve(String path, byte[] bytes) throws IOException {
        File file = new File(server.root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    void serveConfig(String json) throws IOException {
        serve(CONFIG_PATH, json.getBytes(StandardCharsets.UTF_8));
    }

    /** checkUpdate as an app calls it at start-up, then waits until the listener has the page */
    void startUp() throws Exception {
        int before = pages.size();
        manager.checkUpdate(app, activity, false, listener);
        waitForPages(before + 1);
    }

    void waitForPages(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pages.size() >= count;
            }
        });
    }

    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Arguments come in name, text pairs: zip("a.txt", "x", "b/c.txt", "y") gives two entries.
        // An odd count throws ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
        return bytes.toByteArray();
    }

    /** runs the main looper, where the library's handlers live, until the condition holds */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails after 10 seconds. Each round runs the main looper's pending tasks so handler
        // messages from background threads get delivered, then sleeps 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** gives the background threads time to do what they shouldn't, then runs what they posted */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
