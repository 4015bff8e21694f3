/*
 * Shows a home list of data-collection activities in four sections: stored local bases, new
 * activities, scheduled activities and permanent activities. The stored section is rebuilt on the
 * calling thread from the bases folder. The three server sections are filled by AsyncTasks whose
 * onPostExecute clears the section and then re-adds each entry whose name passes searchFilter_. A
 * tap opens a context menu whose items, grouped by contextMenuId(), start, transfer, finish or
 * delete an activity, and starting ends in the abstract demarrerNewIntent. The fragment is
 * retained across configuration changes, so TransferTask and SynchronizeTask re-read its current
 * activity before showing their result dialogs, and onDetach closes their dialogs.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.ActiviteCache;
import com.ixrira.noyau.ActiviteEnCoursRef;
import com.ixrira.noyau.ActiviteMemoriseeRef;
import com.ixrira.noyau.ActivitePermanenteDownloader;
import com.ixrira.noyau.ActivitePermanenteRef;
import com.ixrira.noyau.ActiviteRef;
import com.ixrira.noyau.ActivitesPermanentesDBDeleter;
import com.ixrira.noyau.Chaine;
import com.ixrira.noyau.Configuration;
import com.ixrira.noyau.DownloadedFile;
import com.ixrira.noyau.ElementRef;
import com.ixrira.noyau.ExisteInstanceActivite;
import com.ixrira.noyau.Fichier;
import com.ixrira.noyau.GetActivite;
import com.ixrira.noyau.GetActiviteVersion;
import com.ixrira.noyau.GetListeActivites;
import com.ixrira.noyau.GetListeActivitesEnCours;
import com.ixrira.noyau.GetListeActivitesPermanentes;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.HttpRequest;
import com.ixrira.noyau.ListActivitesMemorisees;
import com.ixrira.noyau.OptionActivite;
import com.ixrira.noyau.SynchronizeActivitePermanenteAsyncTask;
import com.ixrira.noyau.TerminerActivite;
import com.ixrira.noyau.TransferActiviteMemoriseeAsyncTask;
import com.ixrira.noyau.Utilisateur;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseAccueilFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores the serialized adapter and onViewCreated
     * reads it back.
     */
    protected static final String ARG_ADAPTER = "adapter";
    /**
     * Argument key for the session token; onCreate reads it and looks up the matching user with
     * it.
     */
    protected static final String ARG_JETON = "jeton";

    /**
     * Session token passed to the server requests started from this fragment; it stays null when
     * the fragment was created without arguments.
     */
    protected String jeton_;
    /**
     * User found for jeton_; while it is null, addActivitesMemorisees adds no stored activity at
     * all.
     */
    protected Utilisateur utilisateur_;
    protected ListView listView;
    /**
     * Sectioned adapter shared by the list and by every task that fills a section; onViewCreated
     * restores it from saved state or builds and fills a new one.
     */
    protected AccueilAdapter mAdapter;
    /**
     * Wait indicators shown while a regular or permanent activity is being prepared, and hidden
     * again in the matching onPostExecute.
     */
    protected ProgressBar downloadProgressBar_;
    protected TextView patientez_;
    /**
     * Filter every section applies to names through Chaine.ciContains; empty by default and
     * changed only through rechercher.
     */
    protected String searchFilter_ = "";
    /**
     * Row and adapter captured in onCreateContextMenu and read back in onContextItemSelected,
     * which receives only the MenuItem.
     */
    private AccueilObject accueilObject_;
    private AccueilAdapter accueilAdapter_;
    /**
     * Running tasks kept so onDetach can close their dialogs; each is set when its task starts and
     * cleared on detach.
     */
    private SynchronizeTask synchronizeActivitePermanente_ = null;
    private TransferTask transferActiviteMemorisee_ = null;

    /**
     * Rebuilds the stored section at once, then starts three independent AsyncTasks for the
     * permanent, scheduled and new sections, so those three refill in whatever order their answers
     * arrive.
     */
    private void refreshAll() {
        refreshActivitesMemorisees();
        addActivitesPermanentes();
        getActivitesPlanifiees();
        getNouvellesActivites();
    }

    /**
     * The filter is stored before refreshing because every section reads searchFilter_ while it
     * fills; for example a filter of "rel" keeps only names that Chaine.ciContains matches against
     * "rel".
     */
    public void rechercher(String filter) {
        searchFilter_ = filter;

        refreshAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments jeton_ and utilisateur_ both stay null.
        if (getArguments() != null) {
            jeton_ = getArguments().getString(ARG_JETON);
            utilisateur_ = Utilisateur.findWithToken(getActivity(), jeton_);
        }

        // Keeps this instance, its fields and its adapter across configuration changes, which is
        // why the tasks holding it re-read getActivity() before showing dialogs.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_accueil, container, false);
    }

    /**
     * Rebuilds only the stored section from local files; transfer callbacks, deletions and the
     * download task all call it to show the new local state.
     */
    public void refreshActivitesMemorisees() {
        // Left while a transfer ran: onResume refreshes the list when it is shown again.
        if (getActivity() == null) return;

        // Clearing first is needed because addActivitesMemorisees only appends, so a second
        // refresh would otherwise list every base twice.
        mAdapter.removeAllItemsInSection(AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES);

        addActivitesMemorisees();
    }

    /**
     * Lists the local bases sorted by latest input date, newest first, and appends each one the
     * user may read and that belongs to the user's service, if its name passes the search filter;
     * the list order becomes the display order.
     */
    protected void addActivitesMemorisees() {
        ArrayList<ActiviteMemoriseeRef> list = new ListActivitesMemorisees(Configuration.basesPath(getActivity())).get(ListActivitesMemorisees.SORT_DATE_DERNIERE_SAISIE_DESC);

        for (int i = 0; i < list.size(); i++) {
            ActiviteMemoriseeRef activiteMemoriseeRef = list.get(i);

            // Both user checks must pass; a null user hides every stored base.
            if (utilisateur_ != null && utilisateur_.hasDroitLecture(activiteMemoriseeRef) && utilisateur_.sameService(activiteMemoriseeRef)) {
                AccueilObject object = new AccueilObject(activiteMemoriseeRef);

                if (Chaine.ciContains(object.activiteRef().nom(), searchFilter_)) {
                    mAdapter.addItemInSection(object, AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES);
                }
            }
        }
    }

    /**
     * Builds an empty adapter and fills it through refreshAll; the stored section is ready before
     * onViewCreated sets the adapter on the list, while the server sections arrive later.
     */
    protected void createAccueilAdapter() {
        mAdapter = new AccueilAdapter(getActivity());

        refreshAll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listView = (ListView) view.findViewById(R.id.listView);

        downloadProgressBar_ = (ProgressBar) view.findViewById(R.id.downloadProgressBar);

        patientez_ = (TextView) view.findViewById(R.id.patientez);

        // The swipe indicator is cleared right away, because refreshAll only starts the
        // asynchronous loads and does not wait for them.
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshAll();

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // After a recreation the serialized adapter is reused as is and nothing is reloaded here;
        // otherwise a new adapter is built and filled.
        if (savedInstanceState != null) {
            mAdapter = (AccueilAdapter) savedInstanceState.getSerializable(ARG_ADAPTER);
        } else {
            createAccueilAdapter();
        }

        listView.setAdapter(mAdapter);

        // Registering the list lets onCreateContextMenu build a menu for the pressed row; long
        // click is turned off so the menu opens only through the item click below.
        registerForContextMenu(listView);

        listView.setLongClickable(false);

        // A simple click opens the context menu of the item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                getActivity().openContextMenu(view);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads stored bases, which may have changed while another screen was in front, and
        // stops the permanent-activity notifications that demarrerActivitePermanenteAsMemorisee
        // starts.
        refreshActivitesMemorisees();

        Globale.instance().stopReceiveNotificationActivitePermanente();
    }

    /**
     * Does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Closes the dialogs of running tasks so none stays on the leaving screen, then drops the
        // references; the tasks themselves keep running in the background.
        if (synchronizeActivitePermanente_ != null) {
            synchronizeActivitePermanente_.onFragmentDetached();

            synchronizeActivitePermanente_ = null;
        }

        if (transferActiviteMemorisee_ != null) {
            transferActiviteMemorisee_.onFragmentDetached();

            transferActiviteMemorisee_ = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Requires AccueilAdapter to be serializable; this saved copy is what onViewCreated
        // restores.
        outState.putSerializable(ARG_ADAPTER, mAdapter);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Fetches in-progress activities from the server and merges them into the stored section;
     * refreshAll does not call it.
     */
    public void addActivitesEnCours() {
        new GetListeActivitesEnCoursAsyncTask(jeton_).execute();
    }

    public void addActivitesPermanentes() {
        new GetListeActivitesPermanentesAsyncTask(jeton_).execute();
    }

    /**
     * Opens a permanent activity by id and instance; RealiserActivitePermanenteAsyncTask handles
     * the offline, deleted, local and download cases.
     */
    protected void realiserActivitePermanente(ActivitePermanenteRef activitePermanenteRef) {
        new RealiserActivitePermanenteAsyncTask(activitePermanenteRef.id_activite(), activitePermanenteRef.instance(), jeton_).execute();
    }

    /**
     * Both list loaders reuse GetListeActivitesAsyncTask; its type argument picks the URL and the
     * section that is replaced.
     */
    public void getNouvellesActivites() {
        new GetListeActivitesAsyncTask(jeton_, GetListeActivitesAsyncTask.TYPE_ACTIVITES).execute();
    }

    public void getActivitesPlanifiees() {
        new GetListeActivitesAsyncTask(jeton_, GetListeActivitesAsyncTask.TYPE_ACTIVITES_PLANIFIEES).execute();
    }

    /**
     * The wait indicators are shown on the UI thread before the download starts;
     * GetActiviteAsyncTask hides them when it ends, whatever the outcome.
     */
    public void downloadThenStartActivite(long id_activite) {
        downloadProgressBar_.setVisibility(View.VISIBLE);
        patientez_.setVisibility(View.VISIBLE);

        new GetActiviteAsyncTask(id_activite, jeton_).execute();
    }

    /**
     * Group id put on every menu item built here and checked in onContextItemSelected; a subclass
     * returning its own id makes selections from other groups be ignored.
     */
    protected int contextMenuId() {
        return 0;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = info.position;

        // Stored in fields because onContextItemSelected later gets only the chosen MenuItem, not
        // the row.
        accueilAdapter_ = (AccueilAdapter) listView.getAdapter();
        accueilObject_ = accueilAdapter_.getItem(position);

        // An header: do nothing
        if (accueilObject_.isHeader()) {
            return;
        }

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(accueilObject_.gettName());
        // The row's section decides the entries: stored rows get start or resume (id 1), finish
        // (id 4) and, unless Globale.isTranfertFilEau() is true, delete (id 3); new, scheduled and
        // permanent rows get start (id 1) only.
        int sectionType = accueilAdapter_.type(accueilObject_);

        int contextMenuId = contextMenuId();

        if (sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES) {
            int label = R.string.accueil_menu_commencer;
            String prefixForSynchronize = "";
            if (accueilObject_.activiteRef() instanceof ActiviteMemoriseeRef) {
                ActiviteMemoriseeRef activiteRef = (ActiviteMemoriseeRef) accueilObject_.activiteRef();

                // The label switches to resume when avancement(0).nbSaisies_ is above zero.
                if (activiteRef.avancement(0).nbSaisies_ > 0) {
                    label = R.string.accueil_menu_reprendre;
                }

                // A server instance in progress for this base, flagged by
                // GetListeActivitesEnCoursAsyncTask, adds the synchronize prefix.
                if (activiteRef.isExistsInstanceActiviteEnCours()) {
                    prefixForSynchronize = getString(R.string.synchronize_and);
                }
            } else if (accueilObject_.activiteRef() instanceof ActiviteEnCoursRef && ((ActiviteEnCoursRef) accueilObject_.activiteRef()).pourcentage() > 0.0) {
                // A server-side in-progress row that is already above 0 percent is offered as
                // synchronize and resume.
                label = R.string.accueil_menu_reprendre;
                prefixForSynchronize = getString(R.string.synchronize_and);
            }

            String commence_reprendre = getString(label);

            // With a prefix the verb is lowercased so it reads as one phrase after it; without a
            // prefix the label is used unchanged.
            menu.add(contextMenuId, 1, 0, prefixForSynchronize + (!prefixForSynchronize.equals("") ? commence_reprendre.toLowerCase() : commence_reprendre));

            menu.add(contextMenuId, 4, 0, R.string.accueil_menu_terminer);

            if (!Globale.isTranfertFilEau()) {
                menu.add(contextMenuId, 3, 0, R.string.accueil_menu_supprimer);
            }
        } else if (sectionType == AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES
                || sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES) {
            menu.add(contextMenuId, 1, 0, R.string.demarrerActivite);
        } else if (sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES) {
            menu.add(contextMenuId, 1, 0, R.string.demarrerActivite);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of another group belong to another menu; returning false lets the selection reach
        // its owner.
        if (item.getGroupId() != contextMenuId()) {
            return false;
        }

        // Returns true without action when nothing was captured, so the selection is consumed.
        if (accueilObject_ == null || accueilAdapter_ == null) {
            return true;
        }

        final ActiviteRef activiteRef = accueilObject_.activiteRef();

        if (activiteRef == null) {
            return true;
        }

        int sectionType = accueilAdapter_.type(accueilObject_);

        // Dispatch mirrors the menu built in onCreateContextMenu: section first, then item id.
        if (sectionType == AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES
                || sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES) {
            if (item.getItemId() == 1) {
                downloadThenStartActivite(activiteRef.id_activite());
            }
        } else if (sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES && activiteRef instanceof ActivitePermanenteRef) {
            // The instanceof check keeps a permanent row of another reference type from being
            // cast.
            ActivitePermanenteRef activitePermanenteRef = (ActivitePermanenteRef) activiteRef;

            if (item.getItemId() == 1) {
                realiserActivitePermanente(activitePermanenteRef);
            } else if (item.getItemId() == 2) {
                synchronizerActivitePermanente(activitePermanenteRef);
            }
        } else if (sectionType == AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES) {
            if (item.getItemId() == 1) {
                if (activiteRef instanceof ActiviteMemoriseeRef) {
                    demarrerActivite((ActiviteMemoriseeRef) activiteRef);
                }
            } else if (item.getItemId() == 2) {
                // Id 2 uploads the entries without finishing; the callback given below runs only
                // when finishing, so here the local base stays untouched.
                if (activiteRef instanceof ActiviteMemoriseeRef) {
                    transferActivite((ActiviteMemoriseeRef) activiteRef, false);
                }
            } else if (item.getItemId() == 4) {
                // Finishing goes through a confirm dialog; on a successful upload and finish
                // request the callback deletes the local base and reloads the section.
                if (activiteRef instanceof ActiviteMemoriseeRef) {
                    final ActiviteMemoriseeRef activiteMemoriseeRef = (ActiviteMemoriseeRef) activiteRef;

                    transferActiviteMemorisee_ = transferActivite(this, activiteMemoriseeRef, true, new CallBackAfterTerminate() {
                        @Override
                        public void perform() {
                            activiteMemoriseeRef.supprimer();

                            refreshActivitesMemorisees();
                        }
                    });
                }
            } else if (item.getItemId() == 3) {
                // Deletion happens only on the positive button; it also clears Globale's current
                // stored activity before reloading the section.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.suppression_d_une_activite)
                        .setMessage(getString(R.string.sur_de_supprimer_l_activite, activiteRef.nom()))
                        .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activiteRef instanceof ActiviteMemoriseeRef) {
                                    ((ActiviteMemoriseeRef) activiteRef).supprimer();

                                    Globale.instance().setCurrentActiviteMemorisee(null);

                                    refreshActivitesMemorisees();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no_button), null)
                        .show();
            }
        }

        return true;
    }

    /**
     * The task is kept in synchronizeActivitePermanente_ so onDetach can close its dialogs; with
     * default flags success shows a dialog and starts nothing.
     */
    public void synchronizerActivitePermanente(ActivitePermanenteRef activitePermanenteRef) {
        synchronizeActivitePermanente_ = new SynchronizeTask(this, Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL, activitePermanenteRef, jeton_);
        synchronizeActivitePermanente_.execute();
    }

    /**
     * Finishing first asks for confirmation and runs the task only on yes, so answering no sends
     * nothing; a plain transfer starts at once. Either way the caller already holds the task
     * before it runs.
     */
    private static void executeTransferTask(Context context, final TransferTask transferTask, boolean terminer) {
        if (terminer) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.fin_activite_titre)
                    .setMessage(context.getString(R.string.sur_terminer_activite, transferTask.activite().nom()))
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            transferTask.execute();
                        }
                    })
                    .setNegativeButton(R.string.no_button, null)
                    .show();
        } else {
            transferTask.execute();
        }
    }

    /**
     * For callers without a fragment; the result dialog then goes to the activity given here.
     */
    public static TransferTask transferActivite(Activity activity, ActiviteMemoriseeRef activiteMemoriseeRef, boolean terminer, CallBackAfterTerminate callBackAfterTerminate) {
        TransferTask transferTask = new TransferTask(activity, Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL, activiteMemoriseeRef, terminer, callBackAfterTerminate);

        executeTransferTask(activity, transferTask, terminer);

        return transferTask;
    }

    /**
     * Fragment overload: the task re-reads the fragment's activity when it finishes, so the dialog
     * reaches the current screen.
     */
    public static TransferTask transferActivite(Fragment fragment, ActiviteMemoriseeRef activiteMemoriseeRef, boolean terminer, CallBackAfterTerminate callBackAfterTerminate) {
        TransferTask transferTask = new TransferTask(fragment, Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL, activiteMemoriseeRef, terminer, callBackAfterTerminate);

        executeTransferTask(fragment.getActivity(), transferTask, terminer);

        return transferTask;
    }

    /**
     * The refresh callback runs only when terminer is true, since TransferTask calls it only in
     * that case.
     */
    public void transferActivite(ActiviteMemoriseeRef activiteMemoriseeRef, boolean terminer) {
        transferActiviteMemorisee_ = transferActivite(this, activiteMemoriseeRef, terminer, new CallBackAfterTerminate() {
            @Override
            public void perform() {
                refreshActivitesMemorisees();
            }
        });
    }

    /**
     * Resets the photo folder and records the base as current in Globale before demarrerNewIntent,
     * so Globale is already set when the entry screen is opened.
     */
    protected void demarrerActivite(ActiviteMemoriseeRef activiteMemoriseeRef) {
        initPhotosInstanceFolder(activiteMemoriseeRef);

        Globale.instance().setCurrentActiviteMemorisee(activiteMemoriseeRef);

        demarrerNewIntent(activiteMemoriseeRef);
    }

    /**
     * Unlike demarrerActivite, clears the current stored activity and starts permanent-activity
     * notifications after opening the screen; onResume stops them on return.
     */
    protected void demarrerActivitePermanenteAsMemorisee(ActiviteMemoriseeRef activiteMemoriseeRef) {
        initPhotosInstanceFolder(activiteMemoriseeRef);

        Globale.instance().setCurrentActiviteMemorisee(null);

        demarrerNewIntent(activiteMemoriseeRef);

        Globale.instance().startReceiveNotificationActivitePermanente(getActivity(), activiteMemoriseeRef);
    }

    /**
     * The remove call runs before the create call for the same base, both with the fragment's
     * activity.
     */
    protected void initPhotosInstanceFolder(ActiviteMemoriseeRef activiteMemoriseeRef) {
        activiteMemoriseeRef.removePhotosFolder(getActivity());
        activiteMemoriseeRef.createPhotosInstanceFolderIfNotExists(getActivity());
    }

    /**
     * Subclasses open the entry screen for the given base; both start paths call it after Globale
     * has been updated.
     */
    protected abstract void demarrerNewIntent(ActiviteMemoriseeRef activiteMemoriseeRef);

    /**
     * Uploads a stored base while showing a horizontal progress dialog and, when terminate_ is
     * set, asks the server to close the instance; it can be built for a fragment or for a plain
     * activity.
     */
    public static class TransferTask extends TransferActiviteMemoriseeAsyncTask {
        /**
         * Stays null with the Activity constructor, which makes the detached checks below always
         * pass.
         */
        private Fragment fragment_ = null;
        private Activity activity_;
        private ProgressDialog progressDialog_ = null;
        private AlertDialog alertDialog_ = null;

        /**
         * When true the upload is followed by a finish request, and success triggers the callback
         * and clears the current stored activity.
         */
        private boolean terminate_;
        private CallBackAfterTerminate callBackAfterTerminate_ = null;

        /**
         * init() builds the progress dialog at once, so activity must be non-null here.
         */
        public TransferTask(Activity activity, String urlSaisie, String urlPhoto, String urlImage, ActiviteMemoriseeRef activite, boolean terminate, CallBackAfterTerminate callBackAfterTerminate) {
            super(urlSaisie, urlPhoto, urlImage, activite);
            activity_ = activity;

            terminate_ = terminate;
            callBackAfterTerminate_ = callBackAfterTerminate;

            init();
        }

        /**
         * activity_ is taken from the fragment now for the progress dialog and read again in
         * onPostExecute.
         */
        public TransferTask(Fragment fragment, String urlSaisie, String urlPhoto, String urlImage, ActiviteMemoriseeRef activite, boolean terminate, CallBackAfterTerminate callBackAfterTerminate) {
            super(urlSaisie, urlPhoto, urlImage, activite);
            fragment_ = fragment;
            activity_ = fragment.getActivity();

            terminate_ = terminate;
            callBackAfterTerminate_ = callBackAfterTerminate;

            init();
        }

        /**
         * Runs on the worker thread after the upload. When finishing, a successful upload is
         * followed by the finish request, whose result replaces res: an upload that succeeds with
         * a refused finish gives false. Without a token in Globale the upload result is returned
         * unchanged.
         */
        @Override
        protected boolean endDoInBackground() {
            boolean res = super.endDoInBackground();

            if (res && terminate_) {
                String jeton = Globale.instance().jeton();

                if (jeton != null) {
                    // The token comes from Globale rather than from a fragment, since the task can
                    // be built from a plain activity.
                    TerminerActivite tA = new TerminerActivite(Configuration.TERMINER_ACTIVITE, jeton, activite_.id_activite(), activite_.instance());
                    res = tA.send();
                }
            }

            return res;
        }

        private void dismissProgressDialog() {
            if (fragment_ != null) {
                fragment_.isDetached();
            }

            doDismissProgressDialog();
        }

        private void doDismissAlertDialog() {
            if (alertDialog_ != null && alertDialog_.isShowing()) {
                alertDialog_.dismiss();
            }
        }

        private void doDismissProgressDialog() {
            if (progressDialog_ != null && progressDialog_.isShowing()) {
                progressDialog_.dismiss();
            }
        }

        /**
         * Called from onDetach; closes whichever of the two dialogs is showing so none outlives
         * the screen.
         */
        public void onFragmentDetached() {
            doDismissProgressDialog();
            doDismissAlertDialog();
        }

        /**
         * A maximum of 100 makes published values percentages: publishing 40 fills 40 percent of
         * the bar.
         */
        private void init() {
            progressDialog_ = new ProgressDialog(activity_);
            progressDialog_.setMax(100);
            progressDialog_.setTitle(activity_.getString(R.string.envoi_en_cours));
            progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        /**
         * Shows the dialog on the UI thread just before the background upload starts.
         */
        @Override
        protected void onPreExecute() {
            if (progressDialog_ != null) {
                progressDialog_.show();
            }
        }

        /**
         * Skips updates while the fragment is detached; only the first published value of each
         * call is applied.
         */
        protected void onProgressUpdate(Integer... progress) {
            boolean canUpdate = true;

            if (fragment_ != null && fragment_.isDetached()) {
                canUpdate = false;
            }

            if (canUpdate) {
                if (progressDialog_ != null) {
                    progressDialog_.setProgress(progress[0]);
                }
            }
        }

        /**
         * The callback runs only on success with terminate_, and before the current stored
         * activity is cleared. alertDialog_ is kept so onFragmentDetached can dismiss it. The
         * dialog goes to the retained fragment's activity of the moment, which replaces the one
         * kept since construction after a rotation; none is shown once the screen is gone.
         */
        protected void onPostExecute(Boolean res) {
            dismissProgressDialog();

            if (fragment_ != null) activity_ = fragment_.getActivity();
            boolean afficher = activity_ != null && !activity_.isDestroyed();

            if (!res) {
                if (afficher) alertDialog_ = new AlertDialog.Builder(activity_)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.failure_title)
                        .setMessage(R.string.activity_transfer_failed_message)
                        .show();
            } else {
                if (terminate_) {
                    if (callBackAfterTerminate_ != null) {
                        callBackAfterTerminate_.perform();
                    }

                    Globale.instance().setCurrentActiviteMemorisee(null);
                }

                if (afficher) alertDialog_ = new AlertDialog.Builder(activity_)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.success_title)
                        .setMessage(R.string.transfert_activite_succes_message)
                        .show();
            }
        }
    }

    /**
     * Action run on the UI thread after a transfer that uploaded and finished successfully.
     */
    public interface CallBackAfterTerminate {
        void perform();
    }

    /**
     * Synchronizes a permanent activity's local base with the server while showing progress, and
     * can open the activity afterwards; it always holds a BaseAccueilFragment so it can reload the
     * permanent section.
     */
    public static class SynchronizeTask extends SynchronizeActivitePermanenteAsyncTask {
        private BaseAccueilFragment fragment_;
        private Activity activity_;
        private ProgressDialog progressDialog_ = null;
        private AlertDialog alertDialog_ = null;
        /**
         * The success dialog is shown by default; setStartAfter(true) turns it off.
         */
        private boolean showAlertDialog_ = true;
        private boolean startAfter_ = false;

        /**
         * The fragment must be attached, since its activity is used at once for the parent task
         * and the progress dialog.
         */
        public SynchronizeTask(BaseAccueilFragment fragment, String urlSaisie, String urlPhoto, String urlImage, ActivitePermanenteRef activite, String jeton) {
            super(urlSaisie, urlPhoto, urlImage, activite, jeton, fragment.getActivity());

            fragment_ = fragment;
            activity_ = fragment.getActivity();
            progressDialog_ = new ProgressDialog(activity_);
            progressDialog_.setMax(100);
            progressDialog_.setTitle(activity_.getString(R.string.synchronisation_en_cours));
            progressDialog_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        public void setShowAlertDialogIfSuccess(boolean bShow) {
            showAlertDialog_ = bShow;
        }

        /**
         * Starting after synchronization replaces the success dialog, so both flags change
         * together; a later setShowAlertDialogIfSuccess call overrides the second one.
         */
        public void setStartAfter(boolean b) {
            startAfter_ = b;
            showAlertDialog_ = !b;
        }

        /**
         * Skips while isDetached() is true; onDetach already closes the dialogs through
         * onFragmentDetached.
         */
        private void dismissProgressDialog() {
            if (fragment_.isDetached()) return;

            doDismissProgressDialog();
        }

        private void doDismissAlertDialog() {
            if (alertDialog_ != null && alertDialog_.isShowing()) {
                alertDialog_.dismiss();
            }
        }

        private void doDismissProgressDialog() {
            if (progressDialog_ != null && progressDialog_.isShowing()) {
                progressDialog_.dismiss();
            }
        }

        public void onFragmentDetached() {
            doDismissProgressDialog();
            doDismissAlertDialog();
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog_ != null) {
                progressDialog_.show();
            }
        }

        /**
         * Same rule as the transfer task: no update while the fragment is detached, and only the
         * first value is applied.
         */
        protected void onProgressUpdate(Integer... progress) {
            boolean canUpdate = true;

            if (fragment_.isDetached()) {
                canUpdate = false;
            }

            if (canUpdate) {
                if (progressDialog_ != null) {
                    progressDialog_.setProgress(progress[0]);
                }
            }
        }

        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();

            // The retained fragment's activity of the moment (a new one after a rotation); once the
            // screen is left there is none, and nothing is shown or started.
            activity_ = fragment_.getActivity();
            if (activity_ == null) return;

            // On failure statut() separates a deleted activity from other errors: deleted informs
            // and reloads the permanent section from the server, anything else shows the failure
            // dialog.
            if (!result) {
                // Status 0: the permanent activity no longer exists on the server
                if (statut() == ExisteInstanceActivite.NOT_EXISTS) {
                    alertDialog_ = new AlertDialog.Builder(activity_)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle("Info")
                            .setMessage("Activit\u00e9s permanentes supprim\u00e9es")
                            .show();

                    fragment_.mAdapter.removeAllItemsInSection(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES);
                    fragment_.addActivitesPermanentes();
                } else {
                    alertDialog_ = new AlertDialog.Builder(activity_)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.failure_title)
                            .setMessage(R.string.synchronization_failed_message)
                            .show();
                }
            } else {
                if (showAlertDialog_) {
                    alertDialog_ = new AlertDialog.Builder(activity_)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.success_title)
                            .setMessage(R.string.synchronization_finished_message)
                            .show();
                }

                // startAfter_ is set by RealiserActivitePermanenteAsyncTask when a local base
                // exists; activite_ is the parent task's base and is opened only if present.
                if (startAfter_) {
                    if (activite_ != null) {
                        fragment_.demarrerActivitePermanenteAsMemorisee(activite_);
                    }
                }
            }
        }
    }

    /**
     * Fetches one list from the server and replaces one section with it; the type constant picks
     * both the URL and the section.
     */
    private class GetListeActivitesAsyncTask extends AsyncTask<Void, Void, ArrayList<ActiviteRef>> {
        public static final int TYPE_ACTIVITES = 0;
        public static final int TYPE_ACTIVITES_PLANIFIEES = 1;

        private int type_;
        private GetListeActivites getListeActivites_;

        public GetListeActivitesAsyncTask(String token, int type) {
            type_ = type;

            if (type_ == TYPE_ACTIVITES) {
                getListeActivites_ = new GetListeActivites(Configuration.GET_LISTE_ACTIVITES_URL, token);
            } else {
                getListeActivites_ = new GetListeActivites(Configuration.GET_LISTE_ACTIVITES_PLANIFIEES_URL, token);
            }
        }

        @Override
        protected ArrayList<ActiviteRef> doInBackground(Void... params) {
            return getListeActivites_.send();
        }

        @Override
        protected void onPostExecute(ArrayList<ActiviteRef> list) {
            // The section follows type_: TYPE_ACTIVITES (0) fills new activities, and 1, like any
            // other value, fills scheduled activities.
            int section = 0;

            if (type_ == TYPE_ACTIVITES) {
                section = AccueilObject.TYPE_HEADER_NOUVELLES_ACTIVITES;
            } else {
                section = AccueilObject.TYPE_HEADER_ACTIVITES_PLANIFIEES;
            }

            // Clearing before re-adding keeps repeated refreshes from stacking duplicate rows.
            mAdapter.removeAllItemsInSection(section);

            for (int i = 0; i < list.size(); i++) {
                ActiviteRef activiteRef = list.get(i);

                AccueilObject object = new AccueilObject(activiteRef);

                if (Chaine.ciContains(object.activiteRef().nom(), searchFilter_)) {
                    mAdapter.addItemInSection(object, section);
                }
            }
        }
    }

    /**
     * Lists permanent activities from the server when it answers, otherwise from the bases already
     * stored in the permanent folder, so the section still fills offline.
     */
    private class GetListeActivitesPermanentesAsyncTask extends AsyncTask<Void, Void, ArrayList<ActivitePermanenteRef>> {
        private GetListeActivitesPermanentes getListeActivitesPermanentes_;

        public GetListeActivitesPermanentesAsyncTask(String jeton) {
            getListeActivitesPermanentes_ = new GetListeActivitesPermanentes(Configuration.GET_LISTE_ACTVITES_PERMANENTES_URL, jeton);
        }

        @Override
        protected ArrayList<ActivitePermanenteRef> doInBackground(Void... params) {
            ArrayList<ActivitePermanenteRef> list;

            // Probes the test URL with the connection timeout; the result picks the source used
            // below.
            boolean isOnline = HttpRequest.testURL(Configuration.TEST, Configuration.CONNEXION_TIMEOUT);
            final String permanentDBPath = Configuration.basesActivitesPermanentes(getActivity());

            if (isOnline) {
                // Supprimer les activités dans la base (si besoin !)
                ActivitesPermanentesDBDeleter activitesPermanentesDBDeleter = new ActivitesPermanentesDBDeleter(permanentDBPath, jeton_);
                activitesPermanentesDBDeleter.deleteIfNotExistAnyMore();

                list = getListeActivitesPermanentes_.send();
            } else {
                list = new ArrayList<ActivitePermanenteRef>();
                // Offline, each local base sorted by name becomes a reference built from its id,
                // instance, progress and name.
                ArrayList<ActiviteMemoriseeRef> listActiviteMemoriseeRef = (new ListActivitesMemorisees(permanentDBPath)).get(ListActivitesMemorisees.SORT_NAME_ASC);

                for (ActiviteMemoriseeRef activiteMemoriseeRef : listActiviteMemoriseeRef) {
                    long id_activite = activiteMemoriseeRef.id_activite();
                    long instance = activiteMemoriseeRef.instance();
                    double avancement = activiteMemoriseeRef.avancement();
                    String nom = activiteMemoriseeRef.nom();

                    list.add(new ActivitePermanenteRef(id_activite, instance, avancement, nom));
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ActivitePermanenteRef> list) {
            // Same clear-then-fill pattern as the other server sections, filtered by name.
            mAdapter.removeAllItemsInSection(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES);

            for (int i = 0; i < list.size(); i++) {
                ActivitePermanenteRef activitePermanenteRef = list.get(i);

                AccueilObject object = new AccueilObject(activitePermanenteRef);

                if (Chaine.ciContains(object.activiteRef().nom(), searchFilter_)) {
                    mAdapter.addItemInSection(object, AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES);
                }
            }
        }
    }

    /**
     * Merges server-side in-progress instances into the stored section: an instance with no local
     * base becomes its own row, one that already has a local base only flags that base, which adds
     * the synchronize prefix to its menu.
     */
    private class GetListeActivitesEnCoursAsyncTask extends AsyncTask<Void, Void, ArrayList<ActiviteEnCoursRef>> {
        private GetListeActivitesEnCours getListeActivitesEnCours_;

        public GetListeActivitesEnCoursAsyncTask(String jeton) {
            getListeActivitesEnCours_ = new GetListeActivitesEnCours(Configuration.GET_LISTE_ACTIVITES_EN_COURS_URL, jeton);
        }

        @Override
        protected ArrayList<ActiviteEnCoursRef> doInBackground(Void... params) {
            return getListeActivitesEnCours_.send();
        }

        @Override
        protected void onPostExecute(ArrayList<ActiviteEnCoursRef> list) {
            // Removes only the in-progress rows added last time; local rows stay.
            mAdapter.removeItemsActivitesEnCours();

            ArrayList<AccueilObject> objectsActivitesMemorisees = mAdapter.objectsActivitesMemorisees();

            for (int i = 0; i < list.size(); i++) {
                ActiviteEnCoursRef activiteEnCoursRef = list.get(i);

                AccueilObject object = new AccueilObject(activiteEnCoursRef);

                if (Chaine.ciContains(object.activiteRef().nom(), searchFilter_)) {
                    // The local row is looked up by activity id and instance number, so id 12
                    // instance 3 pairs only with a base having that same pair.
                    AccueilObject membreObject = AccueilObject.find(objectsActivitesMemorisees, activiteEnCoursRef.id_activite(), activiteEnCoursRef.instance());

                    if (membreObject == null) {
                        mAdapter.addItemInSection(object, AccueilObject.TYPE_HEADER_ACTIVITES_MEMORISEES);
                    } else {
                        ActiviteRef activiteRef = membreObject.activiteRef();

                        if (activiteRef != null) {
                            if (activiteRef instanceof ActiviteMemoriseeRef) {
                                ((ActiviteMemoriseeRef) activiteRef).setExistsInstanceActiviteEnCours(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares a permanent activity for input: checks the instance on the server, reuses a base
     * from the permanent folder or downloads one, then either synchronizes and starts or starts
     * directly.
     */
    private class RealiserActivitePermanenteAsyncTask extends AsyncTask<Void, Void, String> {
        private long id_activite_;
        private long instance_;
        private ActivitePermanenteRef activitePermanenteRef_;
        // -2: network unreachable, 0: no longer exists, 1: exists
        private int statut_ = ExisteInstanceActivite.OFFLINE;
        /**
         * True when the base was found in the permanent folder; onPostExecute then synchronizes
         * before starting instead of starting directly.
         */
        private boolean yaBaseLocale = false;

        public RealiserActivitePermanenteAsyncTask(long id_activite, long instance, String jeton) {
            id_activite_ = id_activite;
            instance_ = instance;
        }

        /**
         * Shows the wait indicators on the UI thread before the background checks.
         */
        @Override
        protected void onPreExecute() {
            downloadProgressBar_.setVisibility(View.VISIBLE);
            patientez_.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Holds Globale.dbMutex for the whole check, copy and download sequence, the same lock
            // ActiviteDownloader.download takes.
            synchronized (Globale.dbMutex) {
                // Stays empty when neither a local base nor a download supplies a path.
                String activiteFilePath = "";

                boolean isOnline = Configuration.isOnline();

                if (!isOnline) {
                    statut_ = ExisteInstanceActivite.OFFLINE;
                } else {
                    ExisteInstanceActivite existeInstanceActivite = new ExisteInstanceActivite(Configuration.EXISTE_INSTANCE_ACTIVITE, jeton_, id_activite_, instance_);
                    statut_ = existeInstanceActivite.send();
                }

                // Reference with progress 0 and an empty name, used to locate the base file and
                // later handed to the synchronization task.
                activitePermanenteRef_ = new ActivitePermanenteRef(id_activite_, instance_, 0, "");

                final String permanentDBPath = Configuration.basesActivitesPermanentes(getActivity());

                // Trouver la base dans le répertoire des activités permanentes
                if (activitePermanenteRef_.sqliteFileExists(permanentDBPath)) {
                    activiteFilePath = activitePermanenteRef_.sqliteFilePath(permanentDBPath);

                    // Copies the base into the cache, built with true as last argument, only when
                    // no cached copy exists; a failed copy is printed and the local base is still
                    // used.
                    ActiviteCache activiteCache = new ActiviteCache(getActivity(), id_activite_, true);

                    if (!activiteCache.exists()) {
                        try {
                            Fichier.copy(activiteFilePath, activiteCache.sqlFile());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    yaBaseLocale = true;
                } else if (statut_ == ExisteInstanceActivite.EXISTS && isOnline) {
                    ActivitePermanenteDownloader activitePermanenteDownloader = new ActivitePermanenteDownloader(id_activite_, instance_, jeton_, false, getActivity());
                    DownloadedFile downloadedFile = activitePermanenteDownloader.download();
                    activiteFilePath = downloadedFile.savePath();
                }

                return activiteFilePath;
            }
        }

        @Override
        protected void onPostExecute(String activiteFilePath) {
            downloadProgressBar_.setVisibility(View.GONE);
            patientez_.setVisibility(View.GONE);

            // Status wins over the path: deleted reloads the permanent section and informs,
            // offline warns, and only then a non-empty path starts the activity. For example,
            // offline with a local base still ends on the network warning.
            if (statut_ == ExisteInstanceActivite.NOT_EXISTS) {
                mAdapter.removeAllItemsInSection(AccueilObject.TYPE_HEADER_ACTIVITES_PERMANENTES);
                BaseAccueilFragment.this.addActivitesPermanentes();

                Activity activity = getActivity();

                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.info_title)
                        .setMessage(R.string.permanent_activities_deleted_message)
                        .show();
            } else if (statut_ == ExisteInstanceActivite.OFFLINE) {
                Activity activity = getActivity();

                new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.network_problem_title)
                        .setMessage(R.string.unable_to_start_permanent_activity_message)
                        .show();
            } else if (!activiteFilePath.equals("")) {
                if (yaBaseLocale) {
                    // Kept in synchronizeActivitePermanente_ so onDetach can close its dialogs;
                    // with these flags it shows no success dialog and opens the activity once
                    // synchronization succeeds.
                    synchronizeActivitePermanente_ = new SynchronizeTask(BaseAccueilFragment.this, Configuration.SAVE_SAISIE_URL, Configuration.SAVE_SAISIE_PHOTO_URL, Configuration.SAVE_SAISIE_IMAGE_URL, activitePermanenteRef_, jeton_);
                    synchronizeActivitePermanente_.setShowAlertDialogIfSuccess(false);
                    synchronizeActivitePermanente_.setStartAfter(true);
                    synchronizeActivitePermanente_.execute();
                } else {
                    // A freshly downloaded base is opened at once without synchronization.
                    ActiviteMemoriseeRef activiteMemoriseeRef = ActiviteMemoriseeRef.newInstance(activiteFilePath);

                    demarrerActivitePermanenteAsMemorisee(activiteMemoriseeRef);
                }
            }
        }
    }

    /**
     * Supplies a base ready for input for a regular activity, comparing the cached version with
     * the server's to choose between a full download and a new-instance request.
     */
    private class ActiviteDownloader {
        protected GetActivite getActivite;
        protected GetActiviteVersion getActiviteVersion;
        protected ActiviteCache activiteCache;

        public ActiviteDownloader(long id_activite, String jeton) {
            getActivite = new GetActivite(Configuration.GET_ACTIVITE_URL, id_activite, jeton, getActivity());
            activiteCache = new ActiviteCache(getActivity(), id_activite, false);
            getActiviteVersion = new GetActiviteVersion(Configuration.GET_ACTIVITE_VERSION, id_activite, jeton);
        }

        public DownloadedFile download() {
            synchronized (Globale.dbMutex) {
                // Both versions are read under the lock; a null server version means no download
                // is tried and null is returned.
                long cache_versionNumber = activiteCache.numeroVersion();
                Long online_versionNumber = getActiviteVersion.send();

                boolean activite_exists_on_server = (online_versionNumber != null);
                String activite_save_path = activiteCache.sqlFile();

                DownloadedFile downloadedFile = null;

                if (activite_exists_on_server) {
                    // Downloads when the server is newer, e.g. server 5 against cache 4; an equal
                    // or older server version, such as 5 against 5, only requests a new instance.
                    if (online_versionNumber > cache_versionNumber) {
                        // Download remote activity
                        downloadedFile = getActivite.send();

                        // The downloaded file is copied over the cache file; it is returned even
                        // when empty, and the caller ignores a size of 0.
                        if (downloadedFile != null && downloadedFile.size() > 0) {
                            String local_activite_downloaded_path = downloadedFile.savePath();

                            try {
                                Fichier.copy(local_activite_downloaded_path, activite_save_path);

                                // Supprimer les saisies si tel est le cas !
                                ActiviteMemoriseeRef activiteMemoriseeRef = ActiviteMemoriseeRef.newInstance(activite_save_path);

                                // Entries are removed from the copied base when its properties
                                // report avecValeursNonConformes.
                                if (activiteMemoriseeRef.proprietes().avecValeursNonConformes()) {
                                    activiteMemoriseeRef.deleteAllSaisies();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Cache is up to date: only request a new instance
                        getActivite.setFlag("just_create_new_instance");

                        // The reply is a base when the cached options ask for non-conforming or
                        // previous values, and otherwise text holding only the instance number.
                        DownloadedFile instanceDownloadedFile = getActivite.send();

                        if (instanceDownloadedFile != null) {
                            String local_instance_downloaded_path = instanceDownloadedFile.savePath();

                            if (instanceDownloadedFile.size() > 0) {
                                try {
                                    OptionActivite proprietes = activiteCache.proprietes();

                                    boolean avecValeursNonConformes = proprietes.avecValeursNonConformes();
                                    boolean avecValeursPrecedentes = proprietes.avecValeursPrecedentes();

                                    long instance = 0;

                                    ActiviteMemoriseeRef oldActiviteMemoriseeRef = null;

                                    if (avecValeursNonConformes || avecValeursPrecedentes) {
                                        oldActiviteMemoriseeRef = ActiviteMemoriseeRef.newInstance(local_instance_downloaded_path);
                                        instance = oldActiviteMemoriseeRef.instance();
                                    } else {
                                        // Parse instance value
                                        byte[] bytes = Fichier.readFile(local_instance_downloaded_path);
                                        // Newlines are stripped before parsing, so "42\n" gives
                                        // 42; any other text throws NumberFormatException, which
                                        // is printed and leaves the result null.
                                        String instanceStr = new String(bytes).replace("\n", "");
                                        instance = Long.parseLong(instanceStr);
                                    }

                                    // Generate activite from cache!
                                    if (activiteCache.generateActiviteFromCache(instance)) {
                                        // The generated base is named instance, underscore,
                                        // activity id in the bases folder: instance 42 of activity
                                        // 7 gives 42_7.
                                        String activitePath = Configuration.basesPath(getActivity()) + "/" + instance + "_" + activiteCache.id_activite();

                                        // Entries and previous values are carried from the
                                        // received base into the generated one only when the
                                        // options ask for them.
                                        if (avecValeursNonConformes && oldActiviteMemoriseeRef != null) {
                                            oldActiviteMemoriseeRef.exportSaisiesTo(ActiviteMemoriseeRef.newInstance(activitePath));
                                        }

                                        if (avecValeursPrecedentes && oldActiviteMemoriseeRef != null) {
                                            ElementRef.copyValeursPrecedentes(oldActiviteMemoriseeRef.sqliteFile(), activitePath);
                                        }

                                        downloadedFile = new DownloadedFile(activitePath);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The temporary reply is deleted after every received reply, including
                            // empty ones and those that failed to parse or copy.
                            new File(local_instance_downloaded_path).delete();
                        }
                    }
                }

                return downloadedFile;
            }
        }
    }

    /**
     * Runs ActiviteDownloader off the UI thread and opens the resulting base on the UI thread.
     */
    private class GetActiviteAsyncTask extends AsyncTask<Void, Void, DownloadedFile> {
        private ActiviteDownloader activiteDownloader;

        public GetActiviteAsyncTask(long id_activite, String jeton) {
            activiteDownloader = new ActiviteDownloader(id_activite, jeton);
        }

        @Override
        protected DownloadedFile doInBackground(Void... voids) {
            return activiteDownloader.download();
        }

        @Override
        protected void onPostExecute(DownloadedFile downloadedFile) {
            downloadProgressBar_.setVisibility(View.GONE);
            patientez_.setVisibility(View.GONE);

            // The stored section is reloaded even when nothing usable came back, so a newly
            // generated base still appears in the list.
            refreshActivitesMemorisees();

            // Only a non-empty file is opened; a null or empty result just leaves the hidden
            // indicators and the refreshed list.
            if (downloadedFile != null && downloadedFile.size() > 0) {
                ActiviteMemoriseeRef activiteMemoriseeRef = ActiviteMemoriseeRef.newInstance(downloadedFile.savePath());

                if (activiteMemoriseeRef != null) {
                    demarrerActivite(activiteMemoriseeRef);
                }
            }
        }
    }

}
