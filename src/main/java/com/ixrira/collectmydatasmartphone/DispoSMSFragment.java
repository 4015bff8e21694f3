/*
 * SMS availability screen: a grid of check boxes for seven days times four time slots, which is
 * loaded from and saved to a remote service. When the view is created, GetDispoSmsAsyncTask
 * fetches the current availability using the session token from Globale and ticks the boxes. The
 * Valider button reads the boxes into the same JSON shape and sends it with SaveDispoSmsAsyncTask,
 * then shows a toast with the result. Box ids are not fixed constants: they are found at runtime
 * by reflection on names built from the day and slot numbers. Because the instance is retained,
 * jsonDispoSms_ survives configuration changes, and a second onViewCreated skips the fetch.
 */
package com.ixrira.collectmydatasmartphone;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.GetDispoSms;
import com.ixrira.noyau.Globale;
import com.ixrira.noyau.SaveDispoSms;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispoSMSFragment extends Fragment {

    private Button validerButton_;

    private JSONObject jsonDispoSms_ = null;

    /**
     * Slot indices; each forms the second digit of a box id name, and each has its own array key
     * in the JSON.
     */
    private final static int MATIN = 0;
    private final static int APRES_MIDI = 1;
    private final static int NUIT = 2;
    private final static int JOUR = 3;

    public DispoSMSFragment() {
        // Required empty public constructor
        jsonDispoSms_ = null;
        validerButton_ = null;
    }

    public static DispoSMSFragment newInstance() {
        DispoSMSFragment fragment = new DispoSMSFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dispo_sms, container, false);
    }

    /**
     * Reads a static int field by name from the given class by reflection. Any failure, such as no
     * field with that name, is logged and gives -1.
     */
    public static int getResId(String resName, Class<?> c) {
        int retour = -1;

        try {
            Field idField = c.getDeclaredField(resName);

            retour = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retour;
    }

    /**
     * Builds the resource name "p" followed by day and slot, for example day 2 and slot 3 give
     * "p23", and looks it up in R.id.
     */
    private static int portraitId(int jourSemaine, int cranHoraire) {
        return DispoSMSFragment.getResId("p" + jourSemaine + cranHoraire, R.id.class);
    }

    /**
     * An unresolved id or a box that is not in this layout gives null, and the box is skipped
     * without error.
     */
    private static void setChecked(View view, int controlID, boolean etat) {
        CheckBox dispo = view.findViewById(controlID);

        if (dispo != null) {
            dispo.setChecked(etat);
        }
    }


    /**
     * A missing box reads as false, so it is saved as not available.
     */
    private static boolean isChecked(View view, int controlID) {
        CheckBox dispo = view.findViewById(controlID);

        if (dispo != null) {
            return dispo.isChecked();
        }

        return false;
    }

    /**
     * Expects jsonDispoSms_ to hold "matins", "apres_midi", "nuits" and "jours" arrays of at least
     * seven booleans. A missing key or a short array throws JSONException, which is caught, so the
     * boxes already set keep their new state and the rest stay unchanged.
     */
    void initPortraitCheckBoxes(View view) {
        try {
            JSONArray jsonMatins = jsonDispoSms_.getJSONArray("matins");
            JSONArray jsonApresMidi = jsonDispoSms_.getJSONArray("apres_midi");
            JSONArray jsonNuit = jsonDispoSms_.getJSONArray("nuits");
            JSONArray jsonJour = jsonDispoSms_.getJSONArray("jours");

            for (int jourSemaine = 0; jourSemaine < 7; jourSemaine++) {
                boolean disposMatin = jsonMatins.getBoolean(jourSemaine);
                setChecked(view, portraitId(jourSemaine, DispoSMSFragment.MATIN), disposMatin);

                boolean disposApresMidi = jsonApresMidi.getBoolean(jourSemaine);
                setChecked(view, portraitId(jourSemaine, DispoSMSFragment.APRES_MIDI), disposApresMidi);

                boolean disposNuits = jsonNuit.getBoolean(jourSemaine);
                setChecked(view, portraitId(jourSemaine, DispoSMSFragment.NUIT), disposNuits);

                boolean disposJour = jsonJour.getBoolean(jourSemaine);
                setChecked(view, portraitId(jourSemaine, DispoSMSFragment.JOUR), disposJour);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces exactly the shape that initPortraitCheckBoxes reads, so a saved object can be
     * loaded back. put at index jourSemaine on a fresh array appends the values in day order, 0 to
     * 6.
     */
    private static JSONObject portraitJSONDispoSMS(View view) {
        JSONObject retour = new JSONObject();

        JSONArray jsonMatins = new JSONArray();
        JSONArray jsonApresMidi = new JSONArray();
        JSONArray jsonNuit = new JSONArray();
        JSONArray jsonJour = new JSONArray();

        for (int jourSemaine = 0; jourSemaine < 7; jourSemaine++) {
            int matinID = portraitId(jourSemaine, DispoSMSFragment.MATIN);
            int apresMidiID = portraitId(jourSemaine, DispoSMSFragment.APRES_MIDI);
            int nuitID = portraitId(jourSemaine, DispoSMSFragment.NUIT);
            int jourID = portraitId(jourSemaine, DispoSMSFragment.JOUR);

            boolean disposMatin = isChecked(view, matinID);

            boolean disposApresMidi = isChecked(view, apresMidiID);

            boolean disposNuits = isChecked(view, nuitID);

            boolean disposJour = isChecked(view, jourID);

            try {
                jsonMatins.put(jourSemaine, disposMatin);
                jsonApresMidi.put(jourSemaine, disposApresMidi);
                jsonNuit.put(jourSemaine, disposNuits);
                jsonJour.put(jourSemaine, disposJour);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            retour.put("matins", jsonMatins);
            retour.put("apres_midi", jsonApresMidi);
            retour.put("nuits", jsonNuit);
            retour.put("jours", jsonJour);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retour;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fetches only while nothing has been loaded; with no token nothing is requested and the
        // boxes keep their layout defaults.
        if (jsonDispoSms_ == null) {
            String jeton = Globale.instance().jeton();

            if (jeton != null) {
                new GetDispoSmsAsyncTask(view, jeton).execute();
            }
        }

        validerButton_ = view.findViewById(R.id.dispo_sms_valider);

        if (validerButton_ != null) {
            validerButton_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the fragment's current view at click time rather than the view
                    // captured in onViewCreated.
                    View leView = getView();

                    if (leView != null) {
                        JSONObject jsonDispoSMS = portraitJSONDispoSMS(leView);

                        String jeton = Globale.instance().jeton();

                        // Without a token nothing is sent and no message is shown.
                        if (jeton != null) {
                            new SaveDispoSmsAsyncTask(leView, jeton, jsonDispoSMS).execute();
                        }
                    }
                }
            });
        }
    }

    private class SaveDispoSmsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private SaveDispoSms saveDispoSms_ = null;

        private View view_;

        public SaveDispoSmsAsyncTask(View view, String jeton, JSONObject jsonDispoSMS) {
            view_ = view;
            String dispoSMS = jsonDispoSMS.toString();
            this.saveDispoSms_ = new SaveDispoSms(
                com.ixrira.noyau.Configuration.SAVE_DISPO_SMS,
                jeton,
                dispoSMS
            );
        }

        /**
         * Runs off the main thread; send() returning true leads to the success toast.
         */
        protected Boolean doInBackground(Void... args) {
            return this.saveDispoSms_.send();
        }

        protected void onPostExecute(Boolean reponse) {
            // The screen was left before the reply: nothing to show it on.
            if (!isAdded()) return;
            String msg;
            if (reponse) {
                msg = getString(R.string.modification_enregistree_dispo_sms);
            } else {
                msg = getString(R.string.echec_enregistrement_dispo_sms);
            }
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    private class GetDispoSmsAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        private GetDispoSms getDispoSms = null;

        private View view_ = null;

        public GetDispoSmsAsyncTask(View view, String jeton) {
            view_ = view;
            this.getDispoSms = new GetDispoSms(
                    com.ixrira.noyau.Configuration.GET_DISPO_SMS,
                    jeton
            );
        }

        protected JSONObject doInBackground(Void... args) {
            return this.getDispoSms.send();
        }

        /**
         * Runs on the main thread, where the check boxes can be updated. Data is stored only when
         * "statut" is "OK"; otherwise jsonDispoSms_ stays null, so the next onViewCreated fetches
         * again.
         */
        protected void onPostExecute(JSONObject jsonRetour) {
            try {
                String statut = jsonRetour.getString("statut");

                if (statut.equals("OK")) {
                    jsonDispoSms_ = jsonRetour.getJSONObject("data");

                    if (jsonDispoSms_ != null) {
                        initPortraitCheckBoxes(view_);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
