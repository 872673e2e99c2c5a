/*
 * Calls InstallStatusReceiver.onReceive directly and then checks what it started or broadcast on
 * the application. A pending user action with a confirmation intent starts that intent and
 * broadcasts nothing. Without one, a blocked failure with a fixed message is broadcast. Any other
 * status is passed on together with the other-package name and the target package.
 */
package ru.aldador.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallStatusReceiverTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void pendingUserActionOpensTheConfirmationAndSendsNothing() {
        assertNull(receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm")));
        final Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("confirm", started.getAction());
        // The flags must be exactly FLAG_ACTIVITY_NEW_TASK, which a start from a non-activity
        // context needs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void pendingUserActionWithoutConfirmationIsBlocked() {
        final Intent result = receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals(PackageInstaller.STATUS_FAILURE_BLOCKED, result.getIntExtra(PackageInstaller.EXTRA_STATUS, 0));
        assertEquals("Android не передал окно подтверждения установки.",
                result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }

    @Test
    public void statusIsPassedOnWithItsTargetPackage() {
        final Intent result = receive(PackageInstaller.STATUS_FAILURE_CONFLICT, null);
        assertEquals(PackageInstaller.STATUS_FAILURE_CONFLICT, result.getIntExtra(PackageInstaller.EXTRA_STATUS, 0));
        // Both the installer's extra and the app's own target package survive the forwarding.
        assertEquals("ru.other", result.getStringExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME));
        assertEquals("ru.fmplay", result.getStringExtra(InstallStatusReceiver.EXTRA_TARGET_PACKAGE));
    }

    /** Returns what the receiver sent, if anything. */
    private Intent receive(final int status, final Intent confirmation) {
        // Every call sends the same other and target packages; only the status and the
        // confirmation intent vary. The first broadcast sent, or null, is returned.
        new InstallStatusReceiver().onReceive(application, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirmation)
                .putExtra(PackageInstaller.EXTRA_OTHER_PACKAGE_NAME, "ru.other")
                .putExtra(InstallStatusReceiver.EXTRA_TARGET_PACKAGE, "ru.fmplay"));
        final List<Intent> sent = shadowOf(application).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(0);
    }
}
