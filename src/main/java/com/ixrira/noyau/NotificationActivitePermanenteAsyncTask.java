/*
 * An AsyncTask whose background step does nothing and returns null.
 */
package com.ixrira.noyau;

import android.os.AsyncTask;

public class NotificationActivitePermanenteAsyncTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

}
