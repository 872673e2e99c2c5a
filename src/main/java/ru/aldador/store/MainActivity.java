/*
 * Shows a scrolling list built in code: a header, a status line, an optional row offering a newer
 * store build, then one row per catalog entry. A background thread fetches the update descriptor
 * and the catalog, and posts each row to the UI thread. A tap disables the row's button and files
 * it in `buttons` under its package. The APK is downloaded into the cache directory with progress
 * ticks, checked by ApkInstallChecks, and committed through a PackageInstaller session. The result
 * comes back as an `ACTION_RESULT` broadcast that `results` matches to the button by package.
 * `results` is registered in onCreate and unregistered in onDestroy.
 */
package ru.aldador.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

/** The store's screen, built in code: a row for a newer store build, then the catalog. */
public final class MainActivity extends Activity {

    /**
     * Maps a package name to the button that started its install. It is written by install and
     * read by `results`, both on the main thread. A second install of the same package replaces
     * the entry, so only the latest button gets the answer.
     */
    private final Map<String, Button> buttons = new HashMap<>();
    private LinearLayout list;
    private TextView status;

    private final BroadcastReceiver results = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast for a package that this activity instance never started is ignored.
            final Button button = buttons.get(intent.getStringExtra(InstallStatusReceiver.EXTRA_TARGET_PACKAGE));
            if (button == null) {
                return;
            }
            // A missing status reads as failure, so only an explicit success marks the button as
            // installed.
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_SUCCESS) {
                button.setText("Установлено");
                return;
            }
            final String other = intent.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME);
            // When the installer names another package, it is shown on its own line under the
            // status message.
            fail(button, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) + (other == null ? "" : "\n" + other));
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The list and the status view must exist before loadCatalog, because its thread posts
        // rows into `list` and text into `status`. The receiver is registered first so that no
        // install result can arrive unheard.
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(text("Магазин приложений " + BuildConfig.VERSION_NAME, R.drawable.aldador_icon));
        status = text("Загрузка каталога…", 0);
        list.addView(status);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        final IntentFilter filter = new IntentFilter(InstallStatusReceiver.ACTION_RESULT);
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering to this
        // receiver; older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(results, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(results, filter);
        }
        loadCatalog();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(results);
        super.onDestroy();
    }

    private void loadCatalog() {
        // System properties override the built-in URLs; MainActivityTest uses them to point at a
        // local server.
        final String catalogUrl = System.getProperty("store.catalogUrl", BuildConfig.CATALOG_URL);
        final String updateUrl = System.getProperty("store.updateUrl", BuildConfig.STORE_UPDATE_URL);
        // One thread does both fetches in order, so a slow or failing update check delays the
        // catalog but never stops it.
        new Thread(() -> {
            try {
                final JSONObject update = new JSONObject(read(updateUrl));
                // Only a strictly higher code adds a row; an equal code, as in MainActivityTest
                // with 39, adds none.
                if (update.getLong("versionCode") > BuildConfig.VERSION_CODE) {
                    final String url = new URL(new URL(updateUrl), update.getString("url")).toString();
                    final String title = "Магазин " + update.getString("versionName");
                    runOnUiThread(() -> addRow(R.drawable.aldador_icon, title, "Обновить", (bar, button) -> downloadArtifact(url, bar, button)));
                }
            } catch (final IOException | JSONException ignored) {
                // No row.
            }
            try {
                // A bad entry throws out of the loop. Rows already posted stay, and the status
                // line shows the error instead of the catalog heading.
                final JSONArray apps = new JSONArray(read(catalogUrl));
                for (int i = 0; i < apps.length(); i++) {
                    final JSONObject app = apps.getJSONObject(i);
                    final String packageName = app.getString("packageName");
                    final String title = app.getString("title") + " " + app.getString("versionName");
                    final String url = new URL(new URL(catalogUrl), app.getString("url")).toString();
                    // Looks for a drawable named after the package with dots turned into
                    // underscores, e.g. ru.fmplay → catalog_ru_fmplay. When none exists, the
                    // result is 0 and the store icon is used.
                    final int icon = getResources().getIdentifier("catalog_" + packageName.replace('.', '_'), "drawable", getPackageName());
                    runOnUiThread(() -> addRow(icon == 0 ? R.drawable.aldador_icon : icon, title, "Установить", (bar, button) -> downloadAndInstall(packageName, url, bar, button)));
                }
                // Replacing the loading text is what Launcher and MainActivityTest wait for.
                runOnUiThread(() -> status.setText("Каталог"));
            } catch (final IOException | JSONException exception) {
                runOnUiThread(() -> status.setText("Каталог недоступен: " + exception));
            }
        }).start();
    }

    /**
     * Children go in a fixed order that the tests index into: 0 title, 1 progress bar, 2 button.
     * The title and the bar share the width equally.
     */
    private void addRow(final int icon, final String title, final String label, final BiConsumer<ProgressBar, Button> onClick) {
        final ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        final Button button = new Button(this);
        button.setText(label);
        button.setTag(label); // given back by fail()
        button.setOnClickListener(view -> onClick.accept(bar, button));
        final LinearLayout row = new LinearLayout(this);
        row.addView(text(title, icon), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(button);
        list.addView(row);
    }

    private void downloadAndInstall(final String packageName, final String url, final ProgressBar bar, final Button button) {
        // The factory turns each progress tick (bytes so far, percent) into a Runnable that
        // install's download posts to the UI thread.
        install(packageName, url, button, (downloaded, progress) -> new DownloadAndInstallTask(bar, downloaded, progress, button));
    }

    private void downloadArtifact(final String url, final ProgressBar bar, final Button button) {
        // The store update uses the store's own application id, so the cache file is named after
        // it and inspection expects that package inside.
        install(BuildConfig.APPLICATION_ID, url, button, (downloaded, progress) -> new DownloadArtifactTask(bar, downloaded, progress, button));
    }

    /**
     * The label shows whole kilobytes, e.g. 150000 bytes → 146 КБ.
     */
    static void showProgress(final ProgressBar progressBar, final long downloaded, final int progress, final Button button) {
        progressBar.setProgress(progress);
        button.setText(downloaded / 1024 + " КБ");
    }

    // For catalog apps and the store itself.
    private void install(final String packageName, final String url, final Button button, final BiFunction<Long, Integer, Runnable> progress) {
        // The button stays disabled until fail re-enables it; a success leaves it disabled. It is
        // filed before the thread starts so that a quick result still finds it.
        button.setEnabled(false);
        buttons.put(packageName, button);
        new Thread(() -> {
            // Each download of a package reuses, and truncates, the same cache file.
            final File file = new File(getCacheDir(), packageName + ".apk");
            try {
                download(url, file, progress);
                // A refusal surfaces as Problem with a user message. An identical installed
                // version and signer set skips the session altogether.
                final PackageInfo archiveInfo = ApkInstallChecks.inspect(getPackageManager(), file, packageName);
                if (ApkInstallChecks.installedMatches(getPackageManager(), archiveInfo)) {
                    runOnUiThread(() -> button.setText("Установлено"));
                    return;
                }
                runOnUiThread(() -> button.setText("Идёт установка…"));
                // This returns once the session is committed; the outcome arrives later through
                // `results`.
                commit(file, packageName);
            } catch (final ApkInstallChecks.Problem problem) {
                runOnUiThread(() -> fail(button, problem.getMessage()));
            } catch (final IOException exception) {
                runOnUiThread(() -> fail(button, "Ошибка: " + exception));
            }
        }).start();
    }

    /**
     * When the server gives no length (-1), every tick reports 0 %. Otherwise the percent is
     * bytes×100/length, e.g. 512 KiB of 1024 KiB → 50.
     */
    private void download(final String url, final File file, final BiFunction<Long, Integer, Runnable> progress) throws IOException {
        final HttpURLConnection connection = open(url);
        // open has already checked for HTTP 200 before the length is read.
        final long length = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[65536];
            long downloaded = 0;
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
                downloaded += count;
                // Every chunk of up to 64 KiB posts one progress Runnable.
                runOnUiThread(progress.apply(downloaded, length > 0 ? (int) (downloaded * 100 / length) : 0));
            }
        }
    }

    private void commit(final File file, final String packageName) throws IOException {
        final PackageInstaller installer = getPackageManager().getPackageInstaller();
        // A full-install session takes one APK written as "base.apk" with its exact length, and
        // fsync flushes it before the stream closes.
        final int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (OutputStream out = session.openWrite("base.apk", 0, file.length())) {
                Files.copy(file.toPath(), out);
                session.fsync(out);
            }
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent and its target package extra is not overwritten by a later one.
            // FLAG_MUTABLE lets the installer add its status extras, and MainActivityTest looks up
            // request code 1 for the first session.
            session.commit(PendingIntent.getBroadcast(this, sessionId,
                    new Intent(this, InstallStatusReceiver.class).putExtra(InstallStatusReceiver.EXTRA_TARGET_PACKAGE, packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }

    private void fail(final Button button, final String message) {
        // Restores the label that addRow stored in the tag, so a button showing progress reads its
        // action again.
        button.setText((CharSequence) button.getTag());
        button.setEnabled(true);
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private static HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request. Any code but 200 throws, e.g. "HTTP 404", which the
        // catalog status then shows.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private static String read(final String url) throws IOException {
        // The "\A" delimiter makes the whole body one token; an empty body yields "", which the
        // JSON parsers then reject.
        try (Scanner scanner = new Scanner(open(url).getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    private TextView text(final String value, final int icon) {
        final TextView view = new TextView(this);
        view.setText(value);
        // A resource id of 0 leaves the text without an icon; otherwise the icon sits at the left.
        view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return view;
    }
}
