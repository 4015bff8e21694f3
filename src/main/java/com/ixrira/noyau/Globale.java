/*
 * Process-wide state held in one lazily created instance: the session token, the company id, the
 * current memorized activity and a UUID generated once in the constructor. It also owns two
 * Timers, each running a TransferTimerTask every 10 seconds, one over the bases path and one over
 * the permanent-activity bases, plus one AMQP notification receiver. Each start method checks a
 * flag or a null reference, so a second start does nothing. The matching stop method cancels the
 * Timer or receiver and resets that guard, so a later start builds a new one. Changing the current
 * activity is broadcast on the default EventBus.
 */
package com.ixrira.noyau;

import android.content.Context;

import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;

public class Globale {
    private static Globale instance_;
    
    /**
     * A shared lock object for callers to synchronize on; nothing in this class locks on it.
     */
    public static final Object dbMutex = new Object();

    private String uuid_ = "";
    
    private ActiviteMemoriseeRef currentActiviteMemorisee_ = null;
    
    /**
     * Static, unlike the other fields, so it is read and written without going through instance().
     */
    private static boolean tranfertFilEau_;
    
    private Timer backgroundTransferTimer_ = null;
    private boolean transferTimerTaskRunning_ = false;
    
    private Timer backgroundTransferTimerPermanente_ = null;
    private boolean transferTimerPermanenteTaskRunning_ = false;
    
    private AMQPUtils.ReceiveNotificationActivitePermanente notificationActivitePermanente_ = null;
    
    protected boolean valeurSaisieInIconeGraphique_;

    protected String jeton_ = "";
    /**
     * -1 means no company; isSocieteSet accepts any value of 0 or more.
     */
    protected long id_societe_ = -1;
    
    private Globale() {
	uuid_ = UUID.randomUUID().toString();
    }
    
    public String uuid() {
	return uuid_;
    }

    public static long longUUID() {

	// The current time in milliseconds times 100,000, e.g. 1,000 ms gives 100,000,000.
	AtomicLong atomicLong = new AtomicLong( System.currentTimeMillis() *(100*1000));
	return atomicLong.get();
    }
    
    public static Globale instance() {
	if (instance_ == null)
	    instance_ = new Globale();
	
	return instance_;
    }
    
    public ActiviteMemoriseeRef currentActiviteMemorisee() {
	return currentActiviteMemorisee_;
    }
    
    public void setCurrentActiviteMemorisee(ActiviteMemoriseeRef currentActiviteMemorisee) {
	currentActiviteMemorisee_ = currentActiviteMemorisee;
	
	// An event is posted on every call, even when the value is unchanged or null.
	EventBus.getDefault().post(new Evenement.CurrentActiviteMemoriseeChanged(currentActiviteMemorisee_));
    }
    
    public String jeton() {
	return jeton_;
    }
    
    public void setJeton(String jeton) {
	jeton_ = jeton;
    }
    
    public long idSociete() {
	return id_societe_;
    }
    
    public void setIdSociete(long idSociete) {
	id_societe_ = idSociete;
    }
    
    /**
     * A string that does not parse, e.g. "abc" or null, resets the id to -1, so isSocieteSet turns
     * false.
     */
    public void setIdSociete(String idSociete) {
	try {
	    id_societe_ = Long.parseLong(idSociete);
	} catch (NumberFormatException e) {
	    id_societe_ = -1;
	}
    }
    
    public boolean isSocieteSet() {
    	return id_societe_ >= 0;
    }
    
    public void startBackgroundTransfer(Context context) {
	if (!transferTimerTaskRunning_) {
	    transferTimerTaskRunning_ = true;
	    
	    backgroundTransferTimer_ = new Timer();
	    
	    // A delay of 0 and a period of 10,000 ms: the first transfer runs at once, then every 10
	    // seconds on the Timer's own thread.
	    backgroundTransferTimer_.schedule(new TransferTimerTask(Configuration.basesPath(context),
                                                                    Configuration.SAVE_SAISIE_URL,
                                                                    Configuration.SAVE_SAISIE_PHOTO_URL,
                                                                    Configuration.SAVE_SAISIE_IMAGE_URL), 0, 1000 * 10);
	}
    }
    
    public void stopBackgroundTransfer() {
	if (backgroundTransferTimer_ != null)
	    backgroundTransferTimer_.cancel();
	// A cancelled Timer cannot be scheduled again, so clearing the flag lets the next start create
	// a fresh Timer.
	transferTimerTaskRunning_ = false;
    }
    
    public void startBackgroundTransferPermanente(Context context) {
	if (!transferTimerPermanenteTaskRunning_) {
	    transferTimerPermanenteTaskRunning_ = true;
	    
	    backgroundTransferTimerPermanente_ = new Timer();
	    
	    // Same three upload URLs as the other transfer, but it scans the permanent-activity bases
	    // directory.
	    backgroundTransferTimerPermanente_.schedule(new TransferTimerTask(Configuration.basesActivitesPermanentes(context),
                                                                    Configuration.SAVE_SAISIE_URL,
                                                                    Configuration.SAVE_SAISIE_PHOTO_URL,
                                                                    Configuration.SAVE_SAISIE_IMAGE_URL), 0, 1000 * 10);
	}
    }
    
    public void stopBackgroundTransferPermanente() {
	if (backgroundTransferTimerPermanente_ != null)
	    backgroundTransferTimerPermanente_.cancel();
	transferTimerPermanenteTaskRunning_ = false;
    }
    
    public void startReceiveNotificationActivitePermanente(Context context, ActiviteMemoriseeRef activite) {
	// While a receiver exists, a call with another activity is ignored until
	// stopReceiveNotificationActivitePermanente has run.
	if (notificationActivitePermanente_ == null) {
	    notificationActivitePermanente_ = new AMQPUtils.ReceiveNotificationActivitePermanente(context, activite);
	    notificationActivitePermanente_.receive();
	}
    }
    
    public void stopReceiveNotificationActivitePermanente() {
	if (notificationActivitePermanente_ != null) {
	    notificationActivitePermanente_.cancel();
	    notificationActivitePermanente_ = null;
	}
    }
    
    public static boolean isTranfertFilEau() {
        return tranfertFilEau_;
    }
    
    public static void setTranfertFilEau(boolean tranfertFilEau) {
        tranfertFilEau_ = tranfertFilEau;
    }

}
