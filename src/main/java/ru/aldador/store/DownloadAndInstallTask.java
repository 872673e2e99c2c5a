/*
 * Every field is final and set only in the constructor, so whenever `run` executes it reports the
 * values from the moment the instance was created. Later changes to the download do not affect an
 * instance already created.
 */
package ru.aldador.store;

import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Runnable that holds one progress snapshot and passes it to
 * MainActivity.showProgress when run.
 */
public final class DownloadAndInstallTask implements Runnable {
    public final ProgressBar progressBar;
    public final long downloaded;
    public final int progress;
    public final Button button;

    public DownloadAndInstallTask(ProgressBar progressBar, long downloaded, int progress, Button button) {
        this.progressBar = progressBar;
        this.downloaded = downloaded;
        this.progress = progress;
        this.button = button;
    }

    @Override
    public final void run() {
        // Forwards the captured values unchanged; any formatting or view updates happen inside
        // `showProgress`.
        MainActivity.showProgress(this.progressBar, this.downloaded, this.progress, this.button);
    }
}
