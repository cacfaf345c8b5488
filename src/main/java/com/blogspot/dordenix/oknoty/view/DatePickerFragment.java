/*
 * Builds a date picker dialog from a start date and two callbacks that the caller sets before
 * showing it. onCreateDialog reads the year, month and day from initTime and passes
 * dateSelectedListener straight to the platform dialog. On API 21 and later it replaces the
 * negative button with a reset button that forwards to cancelListener. On API 21 and 22 devices
 * matched by isBrokenSamsungDevice, the dialog is given a wrapped context whose Resources retry a
 * string format that throws IllegalFormatConversionException.
 */
package com.blogspot.dordenix.oknoty.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.blogspot.dordenix.oknoty.R;

import java.util.Calendar;
import java.util.IllegalFormatConversionException;

public class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener dateSelectedListener = null;
    DialogInterface.OnCancelListener cancelListener = null;
    private Calendar initTime = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The wrapped context is used only for the matched manufacturer on API 21 and 22; every
        // other device gets the activity directly.
        Context actualContext = isBrokenSamsungDevice() ? getBrokenSamsungContext() : getActivity();
        // initTime must be set before the dialog is created, because its fields are read here
        // without a null check. Calendar.MONTH is zero-based, which is the form DatePickerDialog
        // takes.
        DatePickerDialog dpd = new DatePickerDialog(actualContext, dateSelectedListener,
                initTime.get(Calendar.YEAR), initTime.get(Calendar.MONTH),
                initTime.get(Calendar.DAY_OF_MONTH));
        // On API 21 and later the negative button becomes a reset action: it calls cancelListener,
        // which must be set by then, and then dismisses the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dpd.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.reset),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelListener.onCancel(dialog);
                            dialog.dismiss();
                        }
                    });
        }
        return dpd;
    }

    // Resources wrapper that retries a failing format conversion with "%s"
    Context getBrokenSamsungContext() {
        return new ContextWrapper(getActivity()) {
            // Created lazily on the first getResources call and reused afterwards, so later calls
            // share one wrapper.
            Resources wrappedResources = null;
            @Override
            public Resources getResources() {
                if (null == wrappedResources) {
                    final Resources realResources = super.getResources();
                    // A new Resources built over the same assets, metrics and configuration, which
                    // overrides only the formatting getString.
                    wrappedResources = new Resources(realResources.getAssets(),
                            realResources.getDisplayMetrics(), realResources.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... formatArgs) throws NotFoundException {
                            try {
                                return super.getString(id, formatArgs);
                            } catch (IllegalFormatConversionException ifce) {
                                // Fallback path: every occurrence of the failing conversion in the
                                // raw template is replaced with %s. For example, a template "%d"
                                // given a String argument becomes "%s" and then formats without
                                // error, using the configuration's locale.
                                String template = super.getString(id);
                                template = template.replaceAll("%" + ifce.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, formatArgs);
                            }
                        }
                    };
                }
                return wrappedResources;
            }
        };
    }

    public void setInitTime(Calendar initTime) {
        this.initTime = initTime;
    }

    public void setDateSelectedListener(DatePickerDialog.OnDateSetListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * True only when the SDK level is 21 or 22 and the manufacturer string equals the one checked
     * here, ignoring case.
     */
    boolean isBrokenSamsungDevice() {
        return isBetweenAndroidVersions(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1)
                && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Both bounds are inclusive.
     */
    boolean isBetweenAndroidVersions(int min, int max) {
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }
}
