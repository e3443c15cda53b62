/*
 * Robolectric tests that drive MainActivity through its tabs, install flows, settings dialogs and
 * permission results. Every download is served by a local FileServer rooted at a temporary folder.
 * setUp points MainActivity's static links at that server. start() builds the activity and pumps
 * the main looper until the info request is done. Helpers click views, read drawable resource ids
 * back through shadows, wait for toasts and build small zips. Assertions then check the fragment
 * shown, the tab images, the files under external storage and the started intents.
 */
package ru.fenvomex.legendlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;

import fileserver.FileServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Package name used as the game: its data folder, its obb folder and its launch intent all
     * derive from it.
     */
    private static final String GAME = "com.rockstargames.gtasa";

    /**
     * A fresh folder for each test. The zips and client.apk written here are exactly what the
     * downloads return.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private File root;
    /**
     * Robolectric's external storage directory, where unpacked game files and the downloaded
     * client.apk are checked.
     */
    private File sd;
    private FileServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        root = folder.getRoot();
        sd = Environment.getExternalStorageDirectory();
        // Starting the server also writes info.json into root, with links to client.apk and the
        // archives on this same server.
        server = new FileServer(root);
        // No run calls the fixed addresses in the code: every link starts at the stand-in
        MainActivity.url_info = server.url("info.json");
        // Until info.json is read, every other link names a file the server lacks, so downloading
        // before the links are replaced gets a 404.
        MainActivity.url_apk = MainActivity.url_obb = MainActivity.url_lite = MainActivity.url_data =
                MainActivity.url_modpack = server.url("unset");
        // FileProvider keeps the roots it read in a static cache; each test has its own storage folder
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does and waits for its info request to end. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Reads MainActivity's private Volley queue by reflection. mCurrentRequests drops each
        // request once it finishes, so an empty set means the info reply was handled or failed.
        Set<?> requests = (Set<?>) field(RequestQueue.class, "mCurrentRequests").get(field(MainActivity.class, "mQueue").get(activity));
        runUntil(requests::isEmpty);
        shadowOf(activity).clearNextStartedActivities(); // the storage permission request
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Polls for up to 20 seconds, sleeping 10 ms and idling the main looper on each round so that
     * callbacks posted from network or AsyncTask threads run. On timeout the assertTrue fails the
     * test.
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Idling after the click applies fragment changes and any posted work before the next
     * assertion.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    /**
     * Gives the resource id an ImageView's drawable was built from, for example
     * R.drawable.home_click for a selected home tab.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The plays button's background shows its mode: download on the home tab, play on the others.
     */
    private int playMode() {
        return shadowOf(activity.findViewById(R.id.plays).getBackground()).getCreatedFromResId();
    }

    /**
     * Resetting first means an earlier toast cannot end the wait.
     */
    private String toastAfter(Runnable action) throws InterruptedException {
        ShadowToast.reset();
        action.run();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each file entry holds its own name as bytes. A name ending in "/" becomes an empty directory
     * entry, which ZipEntry.isDirectory reports as one.
     */
    private void zip(String name, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, name)))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) out.write(entry.getBytes());
                out.closeEntry();
            }
        }
    }

    private void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * The tests make the game count as installed by writing this file.
     */
    private File gameData() {
        return new File(sd, "Android/data/" + GAME + "/files/texdb/gta3.img");
    }

    /**
     * Every install path ends this way: the activity finishes after opening client.apk through the
     * FileProvider content URI as a package archive, the saved apk holds the bytes served, and the
     * servers tab is selected.
     */
    private void assertInstallStarted() throws Exception {
        runUntil(activity::isFinishing);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://ru.fenvomex.legendlauncher.provider/external/client.apk", install.getDataString());
        assertEquals("apk", new String(Files.readAllBytes(new File(sd, "client.apk").toPath())));
        assertTrue(screen() instanceof ServersFragment);
        assertEquals(R.drawable.status_click, imageOf(R.id.servers_button));
    }

    @Test
    public void startShowsHomeTabAndAsksForStorage() throws Exception {
        start();
        assertTrue(screen() instanceof SelectFragment);
        assertEquals(R.drawable.home_click, imageOf(R.id.home_button));
        assertEquals(R.drawable.settings, imageOf(R.id.settings_button));
        assertEquals(R.drawable.download, playMode());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void linksComeFromTheInfoFile() throws Exception {
        start();
        assertEquals(server.url("client.apk"), MainActivity.url_apk);
        assertEquals(server.url("obb.zip"), MainActivity.url_obb);
        assertEquals(server.url("lite.zip"), MainActivity.url_lite);
        assertEquals(server.url("data.zip"), MainActivity.url_data);
        assertEquals(server.url("modpack.zip"), MainActivity.url_modpack);
    }

    @Test
    public void linksStayWhenTheInfoFileIsMissing() throws Exception {
        // A 404 on the info file leaves the links as setUp set them.
        MainActivity.url_info = server.url("missing.json");
        start();
        assertEquals(server.url("unset"), MainActivity.url_apk);
        assertEquals(server.url("unset"), MainActivity.url_modpack);
    }

    @Test
    public void tabsShowTheirScreensAndPlayMode() throws Exception {
        start();
        // Each row holds a tab button, its selected image and the play background while that tab
        // is open. Only home shows download.
        int[][] tabs = {
                {R.id.settings_button, R.drawable.settings_click, R.drawable.play},
                {R.id.donate_button, R.drawable.donate_click, R.drawable.play},
                {R.id.servers_button, R.drawable.status_click, R.drawable.play},
                {R.id.home_button, R.drawable.home_click, R.drawable.download}};
        Class<?>[] screens = {SettingsFragment.class, DonateFragment.class, ServersFragment.class, SelectFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i][0]);
            assertEquals(screens[i], screen().getClass());
            assertEquals(tabs[i][1], imageOf(tabs[i][0]));
            assertEquals(tabs[i][2], playMode());
            for (int[] other : tabs) {
                // Rows are compared by reference, so each other tab must show something other than
                // its selected image.
                if (other != tabs[i]) assertFalse(imageOf(other[0]) == other[1]);
            }
        }
    }

    @Test
    public void cacheChoiceMovesTheMark() throws Exception {
        start();
        View lite = activity.findViewById(R.id.lite_metka), full = activity.findViewById(R.id.full_metka);
        assertEquals(View.VISIBLE, lite.getVisibility());
        click(R.id.full);
        assertEquals(View.INVISIBLE, lite.getVisibility());
        assertEquals(View.VISIBLE, full.getVisibility());
        click(R.id.lite);
        assertEquals(View.VISIBLE, lite.getVisibility());
        assertEquals(View.INVISIBLE, full.getVisibility());
    }

    @Test
    public void installLiteUnpacksAndStartsTheInstaller() throws Exception {
        zip("lite.zip", GAME + "/", GAME + "/files/texdb/gta3.img");
        zip("data.zip", GAME + "/files/SAMP/settings.ini");
        write(new File(root, "client.apk"), "apk");
        start();
        click(R.id.plays);
        // LoadFragment stays on screen while the download and unpack run.
        assertTrue(screen() instanceof LoadFragment);
        assertInstallStarted();
        assertTrue(gameData().exists());
        assertTrue(new File(sd, "Android/data/" + GAME + "/files/SAMP/settings.ini").exists());
        // A lite install must not create the obb folder.
        assertFalse(new File(sd, "Android/obb/" + GAME).exists());
    }

    @Test
    public void installGoesOnAfterRotationAndEndsWhenTheScreenIsLeft() throws Exception {
        zip("lite.zip", GAME + "/files/texdb/gta3.img");
        zip("data.zip", GAME + "/files/SAMP/settings.ini");
        write(new File(root, "client.apk"), "apk");
        // A paused executor holds AsyncTask background work until runAll, so the test decides when
        // downloads and unpacks run relative to the recreate.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // It loops because finishing one task can queue the next through the main looper.
        Runnable drain = () -> {
            do {
                background.runAll();
                shadowOf(Looper.getMainLooper()).idle();
            } while (background.hasQueuedTasks());
        };
        start();
        click(R.id.plays);
        background.runAll(); // lite.zip is fetched before the turn and not again after it
        // With the archive gone, any second fetch after the recreate would 404 and toast, which
        // the assertNull below rules out.
        assertTrue(new File(root, "lite.zip").delete());
        // recreate() acts as a configuration change. The install already started must carry on in
        // the new activity.
        activity = controller.recreate().get();
        drain.run();
        assertInstallStarted();
        assertNull(ShadowToast.getLatestToast());

        // A fresh activity starts a client reinstall from settings and then opens home before any
        // background work runs. The finished work must neither finish the activity nor change the
        // shown screen.
        start();
        click(R.id.settings_button);
        click(R.id.button2);
        click(R.id.home_button);
        drain.run();
        assertTrue(screen() instanceof SelectFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void installWhenTheGameIsThereOnlyTellsSo() throws Exception {
        // With the game data present, play on the home tab only toasts and leaves the select
        // screen in place.
        write(gameData(), "img");
        start();
        assertTrue(toastAfter(() -> click(R.id.plays)).startsWith("Игра уже установлена"));
        assertTrue(screen() instanceof SelectFragment);
    }

    @Test
    public void installFullUnpacksTheObb() throws Exception {
        // Full mode fetches obb.zip in place of lite.zip. The obb lands under Android/obb, and
        // data.zip supplies gta3.img.
        zip("obb.zip", GAME + "/main.8." + GAME + ".obb");
        zip("data.zip", GAME + "/files/texdb/gta3.img");
        write(new File(root, "client.apk"), "apk");
        start();
        click(R.id.full);
        click(R.id.plays);
        assertInstallStarted();
        assertTrue(new File(sd, "Android/obb/" + GAME + "/main.8." + GAME + ".obb").exists());
        assertTrue(gameData().exists());
    }

    @Test
    public void reinstallClientFetchesClientAndData() throws Exception {
        zip("data.zip", GAME + "/files/texdb/gta3.img");
        write(new File(root, "client.apk"), "apk");
        start();
        click(R.id.settings_button);
        click(R.id.button2);
        assertInstallStarted();
        assertTrue(gameData().exists());
    }

    @Test
    public void reinstallModPackUnpacksAndShowsServers() throws Exception {
        // The mod pack unpacks into Android/data, and after the toast the servers tab is shown.
        zip("modpack.zip", GAME + "/files/mod.txt");
        start();
        click(R.id.settings_button);
        assertEquals("Вы успешно, установили мод-пак", toastAfter(() -> click(R.id.button3)));
        assertTrue(screen() instanceof ServersFragment);
        assertTrue(new File(sd, "Android/data/" + GAME + "/files/mod.txt").exists());
    }

    @Test
    public void nicknameDialogReadsAndRewritesSettings() throws Exception {
        // The file is read back as Java Properties, so "name = Old_Name" gives the name Old_Name.
        // After OK, the file must also hold debug=false. Cancel only closes the dialog.
        File ini = new File(sd, "Android/data/" + GAME + "/files/SAMP/settings.ini");
        write(ini, "[client]\nname = Old_Name\n");
        start();
        click(R.id.settings_button);
        click(R.id.button4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_text);
        assertEquals("Old_Name", input.getText().toString());
        input.setText("New_Name");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Properties settings = new Properties();
        settings.load(new FileInputStream(ini));
        assertEquals("New_Name", settings.getProperty("name"));
        assertEquals("false", settings.getProperty("debug"));

        click(R.id.button4);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        start();
        click(R.id.settings_button);
        assertTrue(toastAfter(() -> click(R.id.button1)).startsWith("Версия игры: 2.0"));
    }

    @Test
    public void playStartsTheGameOnlyWhenItIsInstalled() throws Exception {
        start();
        click(R.id.servers_button);
        assertTrue(toastAfter(() -> click(R.id.plays)).startsWith("Игра не установлена"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        write(gameData(), "img");
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = GAME;
        game.activityInfo.name = GAME + ".GTASA";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(GAME), game);
        click(R.id.plays);
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void deniedStoragePermissionTellsOrOpensSettings() throws Exception {
        start();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // While a rationale may still be shown, a denial only toasts. Without it, the app also
        // opens its own page in system settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        assertEquals("Storage Permissions denied.",
                toastAfter(() -> activity.onRequestPermissionsResult(0, storage, denied)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        assertEquals("Open Permissions and grant the Storage permission",
                toastAfter(() -> activity.onRequestPermissionsResult(0, storage, denied)));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.fenvomex.legendlauncher", settings.getDataString());
    }

    @Test
    public void downloadAndUnpackFailuresEndInAToast() throws Exception {
        start();
        // A 404 toasts a message naming the file. A link that is not a URL gives a fixed error. A
        // modpack that is not a zip fails with its file name, and LoadFragment stays on screen.
        MainActivity.url_lite = server.url("missing.zip");
        assertTrue(toastAfter(() -> click(R.id.plays)).contains("missing.zip"));

        // Returning to home puts play back in download mode.
        click(R.id.home_button);
        MainActivity.url_lite = "not a link";
        assertEquals("Ошибка: Invalid URL", toastAfter(() -> click(R.id.plays)));

        write(new File(root, "modpack.zip"), "not a zip");
        click(R.id.settings_button);
        assertTrue(toastAfter(() -> click(R.id.button3)).contains("modpack.zip"));
        assertTrue(screen() instanceof LoadFragment);
    }
}
