/*
 * Periodic job that uploads the saisies of each stored activity in dir_ that belongs to the
 * current company and has a SQLite file. The list is read under Globale.dbMutex, and each activity
 * is then processed in its own hold of the lock, so other database users can run between
 * activities. For a permanent activity that had untransferred saisies, an AMQP notification
 * follows the uploads, and an event on the main thread reports success or failure. isRunning_
 * makes a run that starts while another is busy log and return.
 */
package com.ixrira.noyau;

import android.util.Log;

import java.util.ArrayList;
import java.util.TimerTask;

public class TransferTimerTask extends TimerTask {

	private String dir_;
	/**
	 * Static, so the count in the log is shared by all instances.
	 */
	private static int runCount;
	private boolean isRunning_ = false;
	private String urlSaisie_;
	private String urlSaisiePhoto_;
	private String urlSaisieImage_;

	public TransferTimerTask(String dir, String urlSaisie, String urlSaisiePhoto, String urlSaisieImage) {
		dir_ = dir;
		urlSaisie_= urlSaisie;
		urlSaisiePhoto_ = urlSaisiePhoto;
		urlSaisieImage_ = urlSaisieImage;
	}

	public void run() {

		if (!isRunning_) {
			runCount++;
			Log.i("TRANSFER", "isRunning = " + isRunning_ + ", n = " + runCount);
			isRunning_ = true;

			ArrayList<ActiviteMemoriseeRef> resultSet = null;

			synchronized (Globale.dbMutex) {
				resultSet = new ListActivitesMemorisees(dir_).get(ListActivitesMemorisees.SORT_NONE);
			}

			for (int i = 0; i < resultSet.size(); i++) {

				synchronized (Globale.dbMutex) {

					ActiviteMemoriseeRef activite = resultSet.get(i);

					if (activite.societe() == Globale.instance().idSociete() && activite.sqliteFileExists()) {

						// ACTIVITE PERMANENTE
						boolean process = activite.isPermanenteParProprietes();

						// SAISIES NON TRANSFEREES
						boolean existsNonTransferred = false;
						// Checked before the uploads below, so the result reflects the state
						// before this run's transfers.
						if(process) existsNonTransferred =  SaisieRef.existeNonTransferee(activite);

						ArrayList<SaisieRef> saisies = SaisieRef.getAllSaisies(activite);

						int total = saisies.size();

						for (int j = 0; j < total; j++) {
							SaisieRef saisie = saisies.get(j);
							// Results are ignored, so one failed saisie does not stop the
							// remaining ones.
							saisie.transfer(urlSaisie_, urlSaisiePhoto_, urlSaisieImage_);
						}

						Log.i("TRANSFER", Thread.currentThread().getId() + " " + activite.nom());

						if(process && existsNonTransferred) {

							boolean isNotConnected = true;

							try {
								long instance = activite.instance();
								AMQPUtils.SendNotificationActivitePermanente notification = new AMQPUtils.SendNotificationActivitePermanente(instance);
								notification.notifyUpdated();
								isNotConnected = false;
							} catch (Exception e) {
								Log.e("AMQP","Connexion au serveur RabbitMQ impossible");
								Evenement.ActivitePermanenteNonSynchronisee.postEventBusToMainThread();
							}

							// Success is posted only when notifyUpdated returned without throwing;
							// the failure event was already posted in the catch.
							if(!isNotConnected)
								Evenement.ActivitePermanenteSynchronisee.postEventBusToMainThread();
						}

						// The percentage is sent only when pourcentageAvancementModified reports
						// false.
						boolean modified = activite.pourcentageAvancementModified();
						if (!modified) activite.sendPourcentage();

					}
				}
			}
			
			isRunning_ = false;

		} else {
			Log.i("TRANFER", "already running");
		}

	}

}
