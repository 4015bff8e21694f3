/*
 * Text field that writes its current text into its saved instance state and puts it back on
 * restore, through a nested BaseSavedState carrying the parent state plus the text string.
 */
package com.ixrira.collectmydatasmartphone;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

public class SavableEditText extends EditText {
    public SavableEditText(Context context) {
        super(context);
        setSaveEnabled(true);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        // Stored as a plain string, so styling spans are lost across save and restore.
        savedState.state = getText().toString();
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState above; any other Parcelable type
        // throws ClassCastException.
        SavedState ss = (SavedState) state;

        // Parent state is restored first and the text set afterwards, so the saved text is what
        // remains.
        super.onRestoreInstanceState(ss.getSuperState());
        setText(ss.state);
    }

    protected static class SavedState extends View.BaseSavedState {
        String state;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: parent state, then the text.
         */
        private SavedState(Parcel in) {
            super(in);
            state = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(state);
        }

        /**
         * Required by Parcelable so the framework can rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
