/*
 * Checks a downloaded APK against the device before installing it, and later confirms that an
 * install took effect. `inspect` reads the archive's package info with signing certificates. It
 * then checks the file in order: readable, expected package name, minimum SDK, and against any
 * installed copy, signer compatibility and version code. Each failed check throws a `Problem`
 * whose code names the reason and whose message is shown in Russian. `installedMatches` compares
 * the installed package's version code and signer set with the same archive info.
 */
package ru.aldador.store;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.Arrays;

final class ApkInstallChecks {

    /**
     * Checked exception that pairs a fixed, machine-readable code such as PACKAGE_MISMATCH with
     * the user-facing message, so callers can branch on the code without parsing text.
     */
    static final class Problem extends Exception {
        final String code;

        Problem(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Returns the archive's `PackageInfo` only when every check passes; a package that is not
     * installed skips the signer and version checks entirely.
     */
    static PackageInfo inspect(
            final PackageManager packageManager,
            final File archive,
            final String expectedPackage
    ) throws Problem {
        // `GET_SIGNING_CERTIFICATES` fills `signingInfo`, which `sameSigners` and
        // `canReplaceSigner` dereference later.
        final PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                archive.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES
        );
        // A null result means Android could not parse the file; rejecting a missing `signingInfo`
        // here keeps later signer comparisons from hitting null.
        if (archiveInfo == null || archiveInfo.signingInfo == null) {
            throw new Problem("APK_INVALID", "Android не смог прочитать APK или его подпись.");
        }
        if (!expectedPackage.equals(archiveInfo.packageName)) {
            throw new Problem(
                    "PACKAGE_MISMATCH",
                    "Пакет в файле не совпадает с карточкой приложения."
            );
        }
        // A null `applicationInfo` skips this check; otherwise, for example, minSdk 30 on an API
        // 29 device throws ANDROID_TOO_OLD.
        if (archiveInfo.applicationInfo != null
                && archiveInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new Problem(
                    "ANDROID_TOO_OLD",
                    "Приложению нужен Android API "
                            + archiveInfo.applicationInfo.minSdkVersion
                            + ", на устройстве API "
                            + Build.VERSION.SDK_INT
                            + "."
            );
        }

        final PackageInfo installedInfo;
        try {
            // `MATCH_UNINSTALLED_PACKAGES` also finds a package that was uninstalled with its data
            // kept, so its signer still blocks a mismatched install.
            installedInfo = packageManager.getPackageInfo(
                    expectedPackage,
                    PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.MATCH_UNINSTALLED_PACKAGES
            );
        } catch (final PackageManager.NameNotFoundException ignored) {
            // No installed copy means a fresh install, where neither signer nor version conflicts
            // can arise.
            return archiveInfo;
        }

        // Built once and appended to both conflict messages, giving "versionName (versionCode)"
        // for each side.
        final String versions = "\nНа устройстве: "
                + version(installedInfo)
                + "\nВ магазине: "
                + version(archiveInfo);
        // If the installed package reports no `signingInfo`, the signer check is skipped.
        if (installedInfo.signingInfo != null && !canReplaceSigner(installedInfo, archiveInfo)) {
            throw new Problem(
                    "SIGNATURE_CONFLICT",
                    "На устройстве есть другая сборка этого приложения. Подписи различаются, "
                            + "поэтому Android запрещает замену." + versions
                            + "\nПриложение и его данные сохранены. Автоматическое удаление не выполняется."
            );
        }
        // Only a strictly higher installed code fails: installed 40 against archive 39 throws
        // VERSION_DOWNGRADE, while equal codes pass as a reinstall.
        if (installedInfo.getLongVersionCode() > archiveInfo.getLongVersionCode()) {
            throw new Problem(
                    "VERSION_DOWNGRADE",
                    "На устройстве более новая версия. Android не разрешает установить эту "
                            + "сборку поверх неё." + versions
                            + "\nПриложение и его данные сохранены."
            );
        }
        return archiveInfo;
    }

    /**
     * Returns true only when an installed package has the archive's name, an equal long version
     * code and the same signer set; a null archive or an absent package gives false.
     */
    static boolean installedMatches(
            final PackageManager packageManager,
            final PackageInfo archiveInfo
    ) {
        if (archiveInfo == null) {
            return false;
        }
        try {
            final PackageInfo installedInfo = packageManager.getPackageInfo(
                    archiveInfo.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
            );
            return installedInfo.getLongVersionCode() == archiveInfo.getLongVersionCode()
                    && installedInfo.signingInfo != null
                    && sameSigners(installedInfo, archiveInfo);
        } catch (final PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    // A single installed signer may be replaced when the archive's signing history (key rotation) contains it.
    private static boolean canReplaceSigner(
            final PackageInfo installedInfo,
            final PackageInfo archiveInfo
    ) {
        // Identical signer sets are the ordinary update case and need no history lookup.
        if (sameSigners(installedInfo, archiveInfo)) {
            return true;
        }
        // The rotation-history path is limited to one signer on each side; multiple signers fall
        // back to exact equality only.
        if (installedInfo.signingInfo.hasMultipleSigners()
                || archiveInfo.signingInfo.hasMultipleSigners()) {
            return false;
        }
        final Signature[] installed = installedInfo.signingInfo.getApkContentsSigners();
        // The archive's certificate history lists its past signing certificates, so an installed
        // certificate found there counts as an earlier key of the same app.
        final Signature[] archive = archiveInfo.signingInfo.getSigningCertificateHistory();
        return installed.length == 1
                && archive != null
                && Arrays.asList(archive).contains(installed[0]);
    }

    /**
     * Treats the two signer arrays as sets: order is ignored, so {A,B} matches {B,A}. Two empty
     * arrays return false rather than matching.
     */
    private static boolean sameSigners(
            final PackageInfo first,
            final PackageInfo second
    ) {
        final Signature[] firstSigners = first.signingInfo.getApkContentsSigners();
        final Signature[] secondSigners = second.signingInfo.getApkContentsSigners();
        return firstSigners.length == secondSigners.length
                && firstSigners.length > 0
                && Arrays.asList(firstSigners).containsAll(
                Arrays.asList(secondSigners)
        );
    }

    /**
     * For example, it yields "0.5.14 (39)"; a null `versionName` is printed as "null".
     */
    private static String version(final PackageInfo info) {
        return info.versionName + " (" + info.getLongVersionCode() + ")";
    }
}
