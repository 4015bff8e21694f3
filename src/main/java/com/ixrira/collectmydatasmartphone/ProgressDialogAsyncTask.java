/*
 * Runs an AsyncTask whose spinner dialog is shown in onPreExecute and closed, together with any
 * alert dialog a subclass has opened, when the task finishes. The base background step only blocks
 * on a lock until another thread calls arreter(), then returns null. Subclasses reuse the dialog
 * fields and call dismissProgressDialog from their own callbacks. The owning activity can call
 * onActivityDestroy to close both dialogs when it goes away.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

public class ProgressDialogAsyncTask<Params,Progress,Result> extends AsyncTask<Params, Progress, Result> {
    protected Activity activity_;
    protected ProgressDialog progressDialog_ = null;
    protected AlertDialog alertDialog_ = null;
    /**
     * Lock shared by doInBackground, which waits on it, and arreter, which notifies it; arrete_ is
     * only read or written while holding it.
     */
    private Object verrou = new Object();
    private boolean arrete_ = false;

    public ProgressDialogAsyncTask(Activity activity, String title, String message){
        activity_ = activity;
        progressDialog_ = new ProgressDialog(activity_);
        progressDialog_.setTitle(title);
        progressDialog_.setMessage(message);
        progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void doDismissProgressDialog(){
        if(progressDialog_!=null){
            if(progressDialog_.isShowing()) progressDialog_.dismiss();
            else Log.i("PDA","Dialogue not showing");
        }
    }

    private void doDismissAlertDialog(){
        if(alertDialog_!=null){
            if(alertDialog_.isShowing()) alertDialog_.dismiss();
            else Log.i("PDA","AlertDialog not showing");
        }
    }

    protected void dismissProgressDialog(){
        // Once the activity is destroyed, the dialogs are left untouched here; onActivityDestroy
        // is the path that closes them without this check.
        if(activity_.isDestroyed()){
            Log.i("PDA","L'activité a été détruite");
        } else{
            doDismissProgressDialog();
            doDismissAlertDialog();
        }
    }

    /**
     * Closes both dialogs with no isDestroyed check, so the activity can call it during its own
     * teardown.
     */
    public void onActivityDestroy(){
        doDismissProgressDialog();
        doDismissAlertDialog();
    }

    @Override
    protected void onPreExecute() {
        if(progressDialog_!=null) progressDialog_.show();
    }

    @Override
    protected Result doInBackground(Params... params) {
        // The loop re-checks arrete_ after each wake-up, so only a wake-up with the flag set ends
        // the wait. An interrupt leaves the loop through the catch, and the task still returns
        // null.
        synchronized(verrou){
            try {
                // arreter() may come before this wait has begun, hence the flag.
                while(!arrete_) verrou.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        dismissProgressDialog();
    }

    /**
     * notify wakes a single waiter, which is enough because only doInBackground waits on this
     * lock.
     */
    public void arreter() {
        synchronized(verrou){
            arrete_ = true;
            verrou.notify();
        }
    }
}
