/*
 * Uploads every saisie of a stored activity on a background thread and stops at the first failed
 * transfer. It then calls endDoInBackground, which sends the activity's progress percentage and
 * can be overridden by subclasses. Progress is published after each saisie and kept for polling
 * through progressPercent().
 */
package com.ixrira.noyau;

import android.os.AsyncTask;

import java.util.ArrayList;

public class TransferActiviteMemoriseeAsyncTask extends
        AsyncTask<Void, Integer, Boolean> {

    private String urlSaisie_;
    private String urlSaisiePhoto_;
    private String urlSaisieImage_;
    protected ActiviteMemoriseeRef activite_;

    private int pourcentage_;

    public ActiviteMemoriseeRef activite() {
        return activite_;
    }

    public TransferActiviteMemoriseeAsyncTask(String urlSaisie,
                                              String urlSaisiePhoto, String urlSaisieImage,
                                              ActiviteMemoriseeRef activite) {
        urlSaisie_ = urlSaisie;
        urlSaisiePhoto_ = urlSaisiePhoto;
        urlSaisieImage_ = urlSaisieImage;
        activite_ = activite;
    }

    /**
     * This is the final step after all uploads, and its boolean becomes the task's result.
     */
    protected boolean endDoInBackground() {
        return activite().sendPourcentage();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        ArrayList<SaisieRef> saisies = SaisieRef.getAllSaisies(activite_);

        int total = saisies.size();

        for (int i = 0; i < total; i++) {

            SaisieRef s = saisies.get(i);

            boolean transferred = s.transfer(urlSaisie_, urlSaisiePhoto_, urlSaisieImage_);

            if (!transferred) return false;

            // Dividing by total + 1 leaves one share for the final step: with total 3 the saisies
            // report 25, 50 and 75, and 100 is published after endDoInBackground.
            publishProgress((int) (((double) (i + 1) / (double) (total + 1)) * (double) 100));
        }

        boolean transferred = endDoInBackground();

        publishProgress(100);

        return transferred;
    }

    protected void onProgressUpdate(Integer... progress) {
        setProgressPercent(progress[0]);
    }

    protected void setProgressPercent(int progress) {
        pourcentage_ = progress;
    }

    public int progressPercent() {
        return pourcentage_;
    }
}
