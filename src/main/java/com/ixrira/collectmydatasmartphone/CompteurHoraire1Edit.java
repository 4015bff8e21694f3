/*
 * Compound hour, minute and second entry built from a layout, which exchanges its value as one
 * digit string: the hours, then two characters of minutes, then two of seconds. valeur builds that
 * string from the three fields, while setValeur and setHint split such a string back into the
 * fields or into their hints. Minutes and seconds get an InputFilterMinMax with bounds 0 and 59,
 * and hours get no filter.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixrira.collectmydatasmartphone_gui.R;
import com.ixrira.noyau.InputFilterMinMax;
import com.ixrira.noyau.Nombre;

public class CompteurHoraire1Edit  extends FrameLayout {

    private EditText heureEdit_ = null;
    public EditText heureEdit() { return heureEdit_; }

    private EditText minuteEdit_ = null;
    public EditText minuteEdit() { return minuteEdit_; }

    private EditText secondeEdit_ = null;
    public EditText secondeEdit() { return secondeEdit_; }

    /**
     * textSize is applied in scaled pixels (sp) to all three fields.
     */
    public CompteurHoraire1Edit(Context context, int textSize) {
        super(context);

        View view = inflate(context, R.layout.saisie_compteur_horaire1, this);
        this.heureEdit_ = view.findViewById(R.id.heure_compteur_horaire1);
        this.minuteEdit_ = view.findViewById(R.id.minute_compteur_horaire1);
        this.secondeEdit_ = view.findViewById(R.id.seconde_compteur_horaire_1);

        this.heureEdit_.setHint(R.string.hour_counter_hint);
        this.minuteEdit_.setHint(R.string.minute_counter_hint);
        this.secondeEdit_.setHint(R.string.second_counter_hint);

        heureEdit_.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        minuteEdit_.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        secondeEdit_.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // Filters replace any filters set in the layout; the hours field is left unbounded so
        // durations above 23 hours can be typed.
        this.minuteEdit_.setFilters(new InputFilter[] { new InputFilterMinMax(0, 59) });
        this.secondeEdit_.setFilters(new InputFilter[] { new InputFilterMinMax(0, 59) });
    }

    /**
     * Returns an empty string only when all three fields are empty. Otherwise, a field that is
     * empty or not numeric counts as 0, so minutes "5" with the other fields blank gives 0 hours,
     * 5 minutes and 0 seconds.
     */
    public String valeur() {
        String heure = heureEdit_.getText().toString();
        String minute = minuteEdit_.getText().toString();
        String seconde = secondeEdit_.getText().toString();

        if (heure.equals("") && minute.equals("") && seconde.equals("")) {
            return "";
        } else {
            int hrs = 0;
            try {
                hrs = Integer.parseInt(heure);
            } catch (NumberFormatException e) { }
                
            int mns = 0;
            try {
                mns = Integer.parseInt(minute);
            } catch (NumberFormatException e) { }
                
            int scd = 0;
            try {
                scd = Integer.parseInt(seconde);
            } catch (NumberFormatException e) { }
                
            if (scd > 59 && scd < 0) {
                scd = 0;
            }

            if (mns > 59 && mns < 0) {
                mns = 0;
            }

                
            // Hours are concatenated with no padding, so the width of the result varies; setValeur
            // reads back everything above the last four digits as hours.
            return hrs + Nombre.zeroPadding(2, mns) + Nombre.zeroPadding(2, scd);
        }
    }

    /**
     * Example "10507": 10507 % 100 = 7 seconds, (10507 / 100) % 100 = 5 minutes, 10507 / 10000 = 1
     * hour. The fields then show "1", "5" and "7" without padding. An empty string leaves the
     * fields as they are; a non-numeric string is logged and ignored.
     */
    public void setValeur(String valeur) {
        if (!valeur.equals("")) {
            try {
                long valeurEtape = Long.parseLong(valeur);
                long leSecondes = valeurEtape % 100;
                long lesMinutes = (valeurEtape / 100) % 100;
                long lesHeures = valeurEtape / 10000;

                heureEdit_.setText("" + lesHeures);
                minuteEdit_.setText("" + lesMinutes);
                secondeEdit_.setText("" + leSecondes);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same decomposition as setValeur, but it writes into the hints, replacing the hour, minute
     * and second hints set in the constructor; they are shown only while a field is empty.
     */
    public void setHint(String valeur) {
        if (!valeur.equals("")) {
            try {
                long valeurEtape = Long.parseLong(valeur);
                long leSecondes = valeurEtape % 100;
                long lesMinutes = (valeurEtape / 100) % 100;
                long lesHeures = valeurEtape / 10000;

                heureEdit_.setHint("" + lesHeures);
                minuteEdit_.setHint("" + lesMinutes);
                secondeEdit_.setHint("" + leSecondes);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
