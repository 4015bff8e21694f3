/*
 * A dialog fragment that shows the platform time picker and passes the chosen hour and minute to a
 * callback. The initial time comes from the fragment arguments, set through setTimeArguments
 * before the dialog is shown, or else from the current time. The callback must be registered
 * before the user confirms; otherwise the choice is dropped.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener 
{
    public static final String ARG_HOUR = "hour";
    public static final String ARG_MINUTE = "minute";
    
    public interface OnHeureSetCallBack
    {
        public void perform(int hourOfDay, int minute);
    }
    private OnHeureSetCallBack onHeureSetCallBack_ = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        int hour = 0;
        int minute = 0;
        Bundle arguments = getArguments();
        
        // Without arguments the picker opens at the current time. If arguments exist but lack a
        // key, getInt yields 0 for it.
        if(arguments == null)
        {
            // Use the current time as the default values for the time picker
            final Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        else
        {
            hour = arguments.getInt(ARG_HOUR);
            minute = arguments.getInt(ARG_MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    
    }
    
    public void setOnHeureSetCallBack(OnHeureSetCallBack onHeureSetCallBack)
    {
        onHeureSetCallBack_ = onHeureSetCallBack;
    }
    
    /**
     * Parses text such as "07:45" into hour 7 and minute 45. A string that fails to parse is only
     * logged, and any earlier arguments stay in place.
     */
    public void setTimeArguments(String heure)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date date;
        try 
        {
            date = simpleDateFormat.parse(heure);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Parsing and Calendar both use the default time zone, so the hour and minute read
            // back match the text.
            setTimeArguments(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        } 
        catch(ParseException e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces any earlier arguments; onCreateDialog reads them, so call this before the dialog is
     * created.
     */
    public void setTimeArguments(int hour, int minute)
    {
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_HOUR, hour);
        arguments.putInt(ARG_MINUTE, minute);

        setArguments(arguments);
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
    {
        // With no callback registered the selected time is ignored.
        if(onHeureSetCallBack_!=null)
            onHeureSetCallBack_.perform(hourOfDay, minute);
    }
}
