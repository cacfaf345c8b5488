/*
 * Dialog with one text field that starts with the value set before showing, and on OK passes the
 * text to TextSelectedListener; cancel closes with no call. Both setters must run before
 * onCreateDialog, which reads the fields once.
 */
package com.blogspot.dordenix.oknoty.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.blogspot.dordenix.oknoty.R;

public class TextInputDialogFragment extends DialogFragment {
    TextSelectedListener textSelectedListener = null;
    /**
     * Starts empty unless setInitialSelectedValue is called.
     */
    String initialSelectedValue = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_selection, null);
        final EditText text = (EditText) view.findViewById(R.id.txt_select);
        text.setText(initialSelectedValue);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No title is set, so the dialog shows only the field and the two buttons.
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed on as typed: not trimmed, and possibly empty.
                textSelectedListener.onTextSelected(text.getText().toString());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public void setInitialSelectedValue(String value) {
        initialSelectedValue = value;
    }

    public void setTextSelectedListener(TextSelectedListener listener) {
        textSelectedListener = listener;
    }

    public interface TextSelectedListener {
        void onTextSelected(String text);
    }
}
