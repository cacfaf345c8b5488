/*
 * Shows a titled single-choice list built from a string-array resource and reports the tapped
 * entry by index and text. The title and array default to time-unit resources and can be replaced
 * with the setters before the dialog is created.
 */
package com.blogspot.dordenix.oknoty.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.blogspot.dordenix.oknoty.R;

public class ListSelectDialogFragment extends DialogFragment {
    ItemSelectedListener itemSelectedListener = null;
    int itemsResId = R.array.time_units;
    int titleResId = R.string.utits_sel_ttl;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleResId);
        builder.setItems(itemsResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-reads the same array the dialog was built from, so which indexes straight
                // into it. itemSelectedListener must be set before any tap.
                String[] items = getResources().getStringArray(itemsResId);
                itemSelectedListener.onItemSelected(which, items[which]);
            }
        });
        return builder.create();
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setItemsResId(int itemsResId) {
        this.itemsResId = itemsResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * Receives the zero-based position and its string from the array.
     */
    public interface ItemSelectedListener {
        void onItemSelected(int index, String selection);
    }
}
