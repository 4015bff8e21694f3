/*
 * Date-picking dialog that opens a DatePickerDialog on a preset date and passes the chosen date to
 * an optional callback. Callers set the arguments, either from a yyyy-MM-dd string or from three
 * integers, before the dialog is created; onCreateDialog reads them back from the Bundle and uses
 * today's date when none were set. Months are zero-based Calendar values throughout, both in the
 * arguments and in the callback.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public final static String ARG_YEAR = "year";

    public final static String ARG_MONTH = "month";

    public final static String ARG_DAY_OF_MONTH = "day_of_month";

    /**
     * month arrives zero-based, as DatePickerDialog delivers it.
     */
    public interface OnDateSetCallBack {
        void perform(int year, int month, int day);
    }

    private OnDateSetCallBack onDateSetCallBack_ = null;

    public void setOnDateSetCallBack(OnDateSetCallBack callBack) { onDateSetCallBack_ = callBack; }

    /**
     * Parsing and the Calendar both use the default time zone, so the day read back is the day
     * written. An unparsable string is logged and leaves any earlier arguments in place.
     */
    public void setDateArguments(String laDate) {
        SimpleDateFormat fmtJour = new SimpleDateFormat("yyyy-MM-dd");
        Date uneDate = null;

        try {
            uneDate = fmtJour.parse(laDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(uneDate);

            int annee = calendar.get(Calendar.YEAR);
            int mois = calendar.get(Calendar.MONTH);
            int jourDuMois = calendar.get(Calendar.DAY_OF_MONTH);

            setDateArguments(annee, mois, jourDuMois);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }



    /**
     * Replaces any earlier arguments with a new Bundle; Fragment.setArguments has to run before
     * the fragment is added, so call this before showing it.
     */
    public void setDateArguments(int year, int month, int day_of_month) {
        Bundle args = new Bundle();

        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY_OF_MONTH, day_of_month);

        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        Bundle args = getArguments();
        int year;
        int month;
        int dayOfMonth;

        // With no arguments the picker opens on today; a Bundle that is missing a key gives 0 for
        // that value, because getInt defaults to 0.
        if (args == null) {
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        } else {
            year = args.getInt(ARG_YEAR);
            month = args.getInt(ARG_MONTH);
            dayOfMonth = args.getInt(ARG_DAY_OF_MONTH);
        }

        return new DatePickerDialog(getActivity(), this, year, month, dayOfMonth);

        }

    /**
     * Without a callback the selection is dropped.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (onDateSetCallBack_ != null) {
            onDateSetCallBack_.perform(year, month, day);
        }
    }
}
