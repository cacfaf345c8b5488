/*
 * Dialog that lets the user pick a whole number from 1 to 99 and hands it to
 * NumberSelectedListener on OK. The caller sets the starting value and the listener before showing
 * it, since onCreateDialog reads both fields at that point. Cancel just closes with no call.
 */
package com.blogspot.dordenix.oknoty.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.blogspot.dordenix.oknoty.R;

public class NumberSelectDialogFragment extends DialogFragment {
    NumberSelectedListener numberSelectedListener = null;
    /**
     * Starts at 15 unless setInitialSelectedValue is called before the dialog is built.
     */
    int initialSelectedValue = 15;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_number_selection, null);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.num_select);
        picker.setMinValue(1);
        picker.setMaxValue(99);
        picker.setValue(initialSelectedValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enter_number);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus makes the picker take in a number still being typed, so getValue
                // returns it instead of the old value.
                picker.clearFocus();
                numberSelectedListener.onNumberSelected(picker.getValue());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void setInitialSelectedValue(int value) {
        initialSelectedValue = value;
    }

    public void setNumberSelectedListener(NumberSelectedListener listener) {
        numberSelectedListener = listener;
    }

    public interface NumberSelectedListener {
        void onNumberSelected(int number);
    }
}
