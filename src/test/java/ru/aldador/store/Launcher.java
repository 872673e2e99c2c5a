/*
 * Resolves the app's launch intent as a launcher would, creates that activity with Robolectric,
 * waits for the catalog step to finish, and prints every text on the screen. Its helpers, await
 * and texts, are reused by MainActivityTest.
 */
package ru.aldador.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The start: plays the device's launcher under Robolectric and prints the store's screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher entry, not from a fixed class.
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final View screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch
        ).setup().get().getWindow().getDecorView();
        // The loading text goes once the catalog has loaded or failed.
        await(() -> !texts(screen).contains("Загрузка каталога…"));
        texts(screen).forEach(System.out::println);
    }

    /** Runs the main looper until condition holds, 10 s at most. */
    static void await(final BooleanSupplier condition) throws InterruptedException {
        // After 100 tries of 100 ms it returns without failing, so callers must assert on their
        // own. Idling the main looper runs what background threads posted with runOnUiThread.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts under view, in screen order. */
    static List<String> texts(final View view) {
        final List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first: a view's own text comes before its children's, matching screen order in
        // vertical lists.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
