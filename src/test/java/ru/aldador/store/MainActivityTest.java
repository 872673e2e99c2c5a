/*
 * Serves files under stubs/appstore from a local HTTP server and points the activity at it through
 * the store.* system properties. The tests then click row buttons and use Robolectric shadows to
 * decide what the downloaded archive contains and how the installer answers. Rows are found by
 * title text, and their children by the positions addRow fixes: title, bar, button.
 */
package ru.aldador.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.aldador.store.Launcher.await;
import static ru.aldador.store.Launcher.texts;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer server;
    private String base;
    private String update; // store-update.json, when set
    private MainActivity activity;
    private ViewGroup rows;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which `base` then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final File file = new File("stubs/appstore" + exchange.getRequestURI().getPath());
            // A set `update` replaces only store-update.json. A missing file gives an empty body
            // and a 404, which MainActivity reports as "HTTP 404".
            final byte[] body = update != null && file.getName().equals("store-update.json") ? update.getBytes()
                    : file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("store.catalogUrl", base + "catalog.json");
        System.setProperty("store.updateUrl", base + "store-update.json");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void catalogRowsShowTitlesAndIconsAndNoRowForTheSameStoreVersion() throws Exception {
        // Version code 39 is expected not to exceed the store's own, so no update row appears.
        update = "{\"versionName\": \"0.5.14\", \"versionCode\": 39, \"url\": \"a.apk\"}";
        start();
        assertEquals(R.drawable.catalog_ru_fmplay, icon("FM Play 2.1"));
        assertEquals(R.drawable.catalog_top_rootu_lampa, icon("Lampa 1.5.0"));
        // An app without a catalog_ drawable falls back to the store icon.
        assertEquals(R.drawable.aldador_icon, icon("Заметки 1.0.3"));
        assertFalse(texts(rows).contains("Обновить"));
    }

    @Test
    public void unreadableCatalogIsReported() throws Exception {
        System.setProperty("store.catalogUrl", base + "none.json");
        start();
        // Index 1 is the status view, after the header at index 0.
        assertEquals("Каталог недоступен: java.io.IOException: HTTP 404", texts(rows).get(1));
    }

    @Test
    public void installDownloadsChecksCommitsAndShowsTheAnswer() throws Exception {
        start();
        archive("ru.fmplay", "ru.fmplay");
        install(row("FM Play 2.1"));
        // A full bar requires the server to send a content length.
        assertEquals(100, ((ProgressBar) row("FM Play 2.1").getChildAt(1)).getProgress());
    }

    @Test
    public void refusalShowsTheProblemAndGivesTheButtonBack() throws Exception {
        start();
        // The archive for ru.fmplay claims ru.other, which triggers the package-mismatch refusal;
        // the button then reads its action again.
        archive("ru.fmplay", "ru.other");
        final Button button = (Button) row("FM Play 2.1").getChildAt(2);
        button.performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Пакет в файле не совпадает с карточкой приложения.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Установить", button.getText().toString());
    }

    @Test
    public void newerStoreGetsARowThatInstallsIt() throws Exception {
        start();
        archive(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID);
        // The row title comes from the stub store-update.json, so this test depends on that file
        // offering a newer build.
        install(row("Магазин 0.5.15"));
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view holds the ScrollView, whose only child is the list of rows.
        rows = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        rows = (ViewGroup) rows.getChildAt(0);
        await(() -> !texts(rows).contains("Загрузка каталога…"));
    }

    private ViewGroup row(final String title) {
        int i = 0;
        while (!texts(rows.getChildAt(i)).contains(title)) {
            i++;
        }
        return (ViewGroup) rows.getChildAt(i);
    }

    private int icon(final String title) {
        // Reads which resource made the title's left compound drawable.
        return shadowOf(((TextView) row(title).getChildAt(0)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** Tells the device that the downloaded file.apk holds packageName. */
    private void archive(final String file, final String packageName) {
        // The archive is always version 40 under OLD_KEY at the cache path that install writes.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(new File(activity.getCacheDir(), file + ".apk")
                .getAbsolutePath(), ApkInstallChecksTest.info(packageName, 40, ApkInstallChecksTest.OLD_KEY));
    }

    /** Taps; after the host's own answer (no status), answers session 1 through the app's PendingIntent. */
    private void install(final ViewGroup row) throws Exception {
        final Button button = (Button) row.getChildAt(2);
        button.performClick();
        assertFalse(button.isEnabled());
        final Intent receiver = new Intent(activity, InstallStatusReceiver.class);
        final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE;
        // Only fail re-enables the button, so this waits until the first answer has been handled
        // and the PendingIntent for session 1 exists. FLAG_NO_CREATE makes getBroadcast return
        // null rather than create one.
        await(() -> button.isEnabled() && PendingIntent.getBroadcast(activity, 1, receiver, flags) != null);
        // The success status is filled into the mutable PendingIntent, which already carries the
        // target package. Idling then delivers the result to the activity.
        PendingIntent.getBroadcast(activity, 1, receiver, flags).send(
                activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Установлено", button.getText().toString());
    }
}
