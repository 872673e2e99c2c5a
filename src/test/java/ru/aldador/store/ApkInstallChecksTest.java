/*
 * Checks ApkInstallChecks against Robolectric's package manager. Each case registers fake archive
 * info under a file path, installs packages through the shadow, and then calls inspect or
 * installedMatches. Refusals are compared by the `code` field of the thrown Problem; acceptance by
 * getting the same PackageInfo object back.
 */
package ru.aldador.store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallChecksTest {

    /**
     * Package-visible so that MainActivityTest can build archives signed like installed ones.
     */
    static final Signature OLD_KEY = new Signature("0a");
    private static final Signature NEW_KEY = new Signature("0b");

    private final PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();

    @Test
    public void refusals() {
        // Nothing is registered for a null archive, so the APK reads as unparseable. Asking for
        // "a" while the archive is "b" is a mismatch.
        assertEquals("APK_INVALID", problem(null));
        assertEquals("PACKAGE_MISMATCH", problem(info("b", 1, OLD_KEY)));
        final PackageInfo tooNew = info("a", 1, OLD_KEY);
        // The test expects minSdkVersion 36 to exceed the SDK that Robolectric runs.
        tooNew.applicationInfo.minSdkVersion = 36;
        assertEquals("ANDROID_TOO_OLD", problem(tooNew));
        // With "a" 40 installed under OLD_KEY, a new signer with no history conflicts, and a lower
        // code is a downgrade.
        install(info("a", 40, OLD_KEY));
        assertEquals("SIGNATURE_CONFLICT", problem(info("a", 41, NEW_KEY)));
        assertEquals("VERSION_DOWNGRADE", problem(info("a", 39, OLD_KEY)));
    }

    @Test
    public void acceptsANewPackageTheSameSignerAndARotatedKey() throws Exception {
        final PackageInfo archive = info("a", 1, OLD_KEY);
        // Nothing is installed yet, so any signer passes. Equal version and signer also pass, so
        // an equal code is not a downgrade.
        assertSame(archive, inspect(archive));
        install(info("a", 1, OLD_KEY));
        assertSame(archive, inspect(archive));
        // NEW_KEY with OLD_KEY in its signing history is accepted over an install signed by
        // OLD_KEY.
        final PackageInfo rotated = info("a", 2, NEW_KEY, OLD_KEY, NEW_KEY);
        assertSame(rotated, inspect(rotated));
    }

    @Test
    public void installedMatchesOnlyTheSameVersionAndSigners() {
        install(info("a", 39, OLD_KEY));
        assertTrue(ApkInstallChecks.installedMatches(packageManager, info("a", 39, OLD_KEY)));
        assertFalse(ApkInstallChecks.installedMatches(packageManager, info("a", 40, OLD_KEY)));
        assertFalse(ApkInstallChecks.installedMatches(packageManager, info("a", 39, NEW_KEY)));
        assertFalse(ApkInstallChecks.installedMatches(packageManager, info("b", 39, OLD_KEY)));
    }

    /**
     * `history` becomes the past signing certificates, the lineage that lets a rotated key replace
     * an older one.
     */
    static PackageInfo info(final String name, final long code, final Signature signer, final Signature... history) {
        final PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(code);
        info.applicationInfo = new ApplicationInfo();
        // Robolectric's SigningInfo holds what its shadow is given.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signer});
        shadowOf(info.signingInfo).setPastSigningCertificates(history);
        return info;
    }

    private void install(final PackageInfo info) {
        shadowOf(packageManager).installPackage(info);
    }

    /** Inspects archive as the download of package "a". */
    private PackageInfo inspect(final PackageInfo archive) throws Exception {
        final File file = new File("a.apk");
        // Only the path is registered; the file need not exist.
        shadowOf(packageManager).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        return ApkInstallChecks.inspect(packageManager, file, "a");
    }

    private String problem(final PackageInfo archive) {
        return assertThrows(ApkInstallChecks.Problem.class, () -> inspect(archive)).code;
    }
}
