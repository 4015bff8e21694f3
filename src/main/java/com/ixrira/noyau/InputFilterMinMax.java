package com.ixrira.noyau;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    /**
     * The candidate value is the text the edit would leave: dest with dstart..dend replaced by the
     * inserted text. Returning null accepts the edit; returning "" drops it. Example with 1..12:
     * "1" then "2" gives 12, accepted; "1" then "5" gives 15, dropped; "5" with "1" inserted
     * before it gives 15, dropped.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String finalString = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
            
            int input = Integer.parseInt(finalString);
            if (isInRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) { }     
        return "";
    }

    /**
     * Bounds may be given in either order: (12,1) behaves like (1,12).
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
