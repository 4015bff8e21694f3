/*
 * Synchronizes one permanent activity with the server on a background thread, holding
 * Globale.dbMutex throughout. It first asks the server whether the activity instance still exists
 * and records the answer in statut_. If a local SQLite file was found at construction, it uploads
 * every saisie in order. It then either downloads a fresh copy when the downloader reports one is
 * needed, or fetches the latest saisies into the local file. With no local file, it downloads the
 * activity and opens it. Progress is kept for polling through progressPercent(), and statut()
 * exposes the existence check.
 */
package com.ixrira.noyau;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class SynchronizeActivitePermanenteAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    private String urlSaisie_;
    private String urlSaisiePhoto_;
    private String urlSaisieImage_;
    private long id_activite_;
    private long instance_;
    private String jeton_;
    private Context context_;
    private int pourcentage_;

    protected ActiviteMemoriseeRef activite_ = null;
    private boolean sqlitefileExists_;
    /**
     * Stays OFFLINE when the device is offline, because doInBackground changes it only after the
     * server check; this lets a caller tell an unreachable server from a missing instance.
     */
    private int statut_ = ExisteInstanceActivite.OFFLINE;

    public SynchronizeActivitePermanenteAsyncTask(String urlSaisie, String urlSaisiePhoto, String urlSaisieImage, ActivitePermanenteRef activite, String jeton, Context context) {

        context_ = context;

        String basesRep = Configuration.basesActivitesPermanentes(context_);

        urlSaisie_ = urlSaisie;
        urlSaisiePhoto_ = urlSaisiePhoto;
        urlSaisieImage_ = urlSaisieImage;

        String sqliteFilePath = activite.sqliteFilePath(basesRep);

        id_activite_ = activite.id_activite_;
        instance_ = activite.instance();

        // File presence is checked once here, and doInBackground relies on this flag rather than
        // checking again.
        if (activite.sqliteFileExists(basesRep)) {
            activite_ = ActiviteMemoriseeRef.newInstance(sqliteFilePath);
            sqlitefileExists_ = true;
        } else {
            sqlitefileExists_ = false;
        }

        jeton_ = jeton;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // The shared lock is held for the whole synchronization, so TransferTimerTask and other
        // holders cannot work on the same SQLite files meanwhile.
        synchronized (Globale.dbMutex) {

            if (Configuration.isOnline()) {

                ExisteInstanceActivite e = new
                        ExisteInstanceActivite(Configuration.EXISTE_INSTANCE_ACTIVITE, jeton_, id_activite_, instance_);

                Integer result = e.send();

                // A missing instance ends the task before any upload or download, leaving statut_
                // at NOT_EXISTS.
                if (result == ExisteInstanceActivite.NOT_EXISTS) {
                    statut_ = ExisteInstanceActivite.NOT_EXISTS;
                    return false; //Instance non Existante
                }

                statut_ = ExisteInstanceActivite.EXISTS;

                if (sqlitefileExists_) {

                    ArrayList<SaisieRef> saisies = SaisieRef.getAllSaisies(activite_);

                    int total = saisies.size();

                    for (int i = 0; i < total; i++) {

                        SaisieRef s = saisies.get(i);

                        boolean transferred = s.transfer(urlSaisie_, urlSaisiePhoto_, urlSaisieImage_);

                        if (!transferred) return false;

                        // Uploads fill only the first half of the bar: with total 4, the second
                        // saisie reports (2/8)*100 = 25 and the last reports 50, and the value
                        // jumps to 100 when the following step ends. With no saisies the loop is
                        // skipped, so there is no division by zero.
                        publishProgress((int) (((double) (i + 1) / (double) (total * 2)) * (double) 100));
                    }

                    ActivitePermanenteDownloader activiteDownloader = new
                            ActivitePermanenteDownloader(id_activite_, instance_, jeton_, false, context_);

                    // When an update is needed the task returns right after the download, so the
                    // last-saisies fetch below runs only when no update is needed; activite_ still
                    // refers to the file opened in the constructor.
                    if (activiteDownloader.hasToBeUpdated()) {

                        DownloadedFile downloadedFile = activiteDownloader.download();

                        if (downloadedFile == null) return false;

                        if (downloadedFile.size() <= 0) return false;

                        publishProgress(100);

                        return true;
                    }

                    GetLastSaisiesActivitePermanenteAsyncTask download =
                            new GetLastSaisiesActivitePermanenteAsyncTask(context_, activite_);

                    // doInForeground runs the fetch on this worker thread, still inside the lock,
                    // rather than starting another asynchronous task.
                    boolean done = download.doInForeground();

                    publishProgress(100);

                    return done;

                } else {

                    ActivitePermanenteDownloader activiteDownloader = new
                            ActivitePermanenteDownloader(id_activite_, instance_, jeton_, false, context_);

                    DownloadedFile downloadedFile = activiteDownloader.download();

                    if (downloadedFile == null) return false;

                    // An empty download is deleted, so a later run finds no file and downloads
                    // again instead of opening an empty database.
                    if (downloadedFile.size() <= 0) {
                        Fichier.deleteSQLiteFile(downloadedFile.savePath());
                        return false;
                    }

                    // Only this branch points activite_ at the newly saved file.
                    activite_ = ActiviteMemoriseeRef.newInstance(downloadedFile.savePath());

                    publishProgress(100);

                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Only the latest value is kept, and progressPercent() reads it.
     */
    protected void onProgressUpdate(Integer... progress) {
        setProgressPercent(progress[0]);
    }

    protected void setProgressPercent(int progress) {
        pourcentage_ = progress;
    }

    public int progressPercent() {
        return pourcentage_;
    }

    public int statut() {
        return statut_;
    }
}
