/*
 * Receives `PackageInstaller` status intents and relays them as an app-private `ACTION_RESULT`
 * broadcast. When the installer asks for user action, it starts the system confirmation screen and
 * relays nothing at that point. If the confirmation intent is missing or cannot be started, it
 * rewrites the outcome to STATUS_FAILURE_BLOCKED with an explanatory message. The relayed intent
 * carries the status, the status message, the other package name and the target package.
 */
package ru.aldador.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class InstallStatusReceiver extends BroadcastReceiver {

    /**
     * Action of the relayed broadcast; receivers elsewhere in the app must filter on this string.
     */
    public static final String ACTION_RESULT = "ru.aldador.store.INSTALL_RESULT";
    /**
     * Read from the incoming intent and copied unchanged into the relayed one, so listeners know
     * which install the result belongs to.
     */
    public static final String EXTRA_TARGET_PACKAGE = "targetPackage";

    @Override
    public void onReceive(final Context context, final Intent sourceIntent) {
        // An intent without a status is treated as STATUS_FAILURE rather than as success.
        int status = sourceIntent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
        );
        final String targetPackage = sourceIntent.getStringExtra(EXTRA_TARGET_PACKAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the class-typed overload is used; older devices use the untyped form.
            final Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? sourceIntent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : sourceIntent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // Starting an activity from a receiver's non-activity context requires
                // `FLAG_ACTIVITY_NEW_TASK`.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmation);
                    // Returning here stops any result broadcast for this step, since the install
                    // is still waiting on the user.
                    return;
                } catch (final RuntimeException exception) {
                    // The message is written into `sourceIntent` so the single broadcast below
                    // carries it on both failure paths.
                    sourceIntent.putExtra(
                            PackageInstaller.EXTRA_STATUS_MESSAGE,
                            "Не удалось открыть системное подтверждение: "
                                    + exception.getClass().getSimpleName()
                    );
                    status = PackageInstaller.STATUS_FAILURE_BLOCKED;
                }
            } else {
                sourceIntent.putExtra(
                        PackageInstaller.EXTRA_STATUS_MESSAGE,
                        "Android не передал окно подтверждения установки."
                );
                status = PackageInstaller.STATUS_FAILURE_BLOCKED;
            }
        }
        // `setPackage` with the app's own package name limits delivery to this app's receivers.
        context.sendBroadcast(
                new Intent(ACTION_RESULT)
                        .setPackage(context.getPackageName())
                        .putExtra(
                                PackageInstaller.EXTRA_STATUS,
                                status
                        )
                        .putExtra(
                                PackageInstaller.EXTRA_STATUS_MESSAGE,
                                sourceIntent.getStringExtra(
                                        PackageInstaller.EXTRA_STATUS_MESSAGE
                                )
                        )
                        .putExtra(
                                PackageInstaller.EXTRA_OTHER_PACKAGE_NAME,
                                sourceIntent.getStringExtra(
                                        PackageInstaller.EXTRA_OTHER_PACKAGE_NAME
                                )
                        )
                        .putExtra(
                                EXTRA_TARGET_PACKAGE,
                                targetPackage
                        )
        );
    }
}
