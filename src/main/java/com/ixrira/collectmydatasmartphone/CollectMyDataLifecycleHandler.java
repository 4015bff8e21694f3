/*
 * Decides whether the app currently has any screen showing and starts or stops the background
 * transfers to match. All activities report to one instance, so the four counters are shared
 * across screens. Each counting callback bumps its counter first and then calls manageTransfert,
 * so every decision sees the updated counts. Example: A is started and resumed (1,1,0,0); opening
 * B pauses A (paused 1) while A is still started, so the app stays active; pressing Home after B
 * pauses and stops B, so all pairs become equal and the transfers are stopped.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.ixrira.noyau.Globale;

public class CollectMyDataLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * resumed minus paused is the number of activities currently resumed, because each resume is
     * later matched by one pause.
     */
    private long resumed = 0;
    private long paused = 0;

    /**
     * started minus stopped is the number of activities currently visible, kept the same way as
     * the resume/pause pair.
     */
    private long started = 0;
    private long stopped = 0;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        this.started++;
        manageTransfert(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++this.resumed;
        manageTransfert(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++this.paused;
        manageTransfert(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.stopped++;
        manageTransfert(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    private boolean isInForeground() {
        return this.resumed > this.paused;
    }

    private boolean isVisible() {
        return this.started > this.stopped;
    }

    /**
     * The OR keeps transfers running while an activity is paused but still started, for example
     * during the handover between two screens, where the pause of one comes before the resume of
     * the next.
     */
    private boolean isActive() {
        return isInForeground() || isVisible();
    }

    /**
     * Runs after every counter change, so it can be called many times in a row with the same
     * outcome; the start and stop calls on Globale are repeated each time.
     */
    private void manageTransfert(Activity activity) {
        if (isActive()) {
            Log.i("test", "Application Active");
            // The standard transfer is only touched when Globale reports the flow mode as enabled,
            // both when starting and when stopping.
            if (Globale.isTranfertFilEau()) {
                Log.i("test", "On démarre le transfert au fil de l'eau pour les rondes standards");
                Globale.instance().startBackgroundTransfer(activity);
            }
            // No permanent transfer is started for a callback from LoginActivity; the next
            // callback from another activity starts it.
            if (!(activity instanceof LoginActivity)) {
                Log.i("test", "On démarre le transfert pour les rondes permanentes");
                Globale.instance().startBackgroundTransferPermanente(activity);
            }
        } else {
            Log.i("test", "Application Non Active");
            if (Globale.isTranfertFilEau()) {
                Log.i("test", "On interrompt le transfert au fil de l'eau pour les rondes standards");
                Globale.instance().stopBackgroundTransfer();
            }
            // The permanent transfer is stopped whenever the app is inactive, whatever the
            // flow-mode flag says.
            Log.i("test", "On interrompt le transfert au pour les rondes permanentes");
            Globale.instance().stopBackgroundTransferPermanente();
        }
    }
}
