/*
 * Builds a time picker dialog from a start time and two callbacks set before it is shown. Hour and
 * minute come from initTime, and the 12- or 24-hour mode follows the device setting. On API 21 and
 * later the negative button becomes a reset that calls cancelListener and then dismisses the
 * dialog.
 */
package com.blogspot.dordenix.oknoty.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.blogspot.dordenix.oknoty.R;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment {
    private TimePickerDialog.OnTimeSetListener timeSelectedListener = null;
    DialogInterface.OnCancelListener cancelListener = null;
    private Calendar initTime = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // initTime must be set beforehand. HOUR_OF_DAY is 0 to 23 whatever the display mode, so 2
        // PM is passed as 14.
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), timeSelectedListener,
                    initTime.get(Calendar.HOUR_OF_DAY), initTime.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity()));

        // The reset button calls cancelListener without a null check, so it must be set before it
        // is pressed. Below API 21 this branch is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.reset),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelListener.onCancel(dialog);
                            dialog.dismiss();
                        }
                    });
        }
        return tpd;
    }

    public void setInitTime(Calendar initTime) {
        this.initTime = initTime;
    }

    public void setTimeSelectedListener(TimePickerDialog.OnTimeSetListener listener) {
        timeSelectedListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
