/*
 * Static Android UI helpers: three kinds of custom toast (info, warning, error), several alert
 * dialogs, theme and theme-name lookup from stored preferences, a depth-first view search,
 * keyboard hiding and theme attribute lookups. Each toast kind keeps one cached Toast that is
 * reused, with only its text replaced, while gravity and offsets stay the same. Every show method
 * records the kind, planned duration and start time of its toast in shared static fields. The next
 * toast of a different kind reads them to stretch its own time until the previous one would have
 * ended. Toasts longer than the platform durations are shown a second time from a delayed runnable
 * posted on their view.
 */
package com.blogspot.dordenix.oknoty.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.oknoty.R;

public final class UICommons {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private UICommons() {
    }

    /**
     * One cached toast per kind. A show method replaces it only when it is null or its gravity or
     * pixel offsets differ from the request, so repeated calls at the same position update one
     * toast instead of stacking new ones.
     */
    static Toast s_oldErrToast;
    static Toast s_oldInfoToast;
    static Toast s_oldWarnToast;

    /**
     * Kind of the last toast shown: 1 info, 2 warning, 3 error; 0 before any toast.
     */
    static int s_lastToastType;
    /**
     * Planned display time of the last toast in milliseconds, including any extension it received.
     */
    static long s_lastToastDuration;
    /**
     * Start of the last toast from System.currentTimeMillis(); start plus duration is when it is
     * expected to disappear.
     */
    static long s_lastToastTimeStamp;

    /**
     * Example: an error toast started at 10000 with duration 3000 and an info toast requested at
     * 11200 gives 10000 + 3000 - 11200 = 1800 ms. A request of the same kind, or one made after
     * 13000, gives 0.
     */
    private static long getAdditionalToastTime(int toastType) {
//        if entering toast type is different
//        and we want to show previous toast which still is visible
//        so we must postpone toast to display at least for toast default time
        if (toastType != s_lastToastType &&
                s_lastToastTimeStamp + s_lastToastDuration > System.currentTimeMillis())
            return s_lastToastTimeStamp + s_lastToastDuration - System.currentTimeMillis();
        else
            return 0;
    }

    /**
     * Shows the info toast for a time derived from the text length, with x and y given in dp.
     * Example: 30 characters give 4500 ms, so LENGTH_LONG is used with an assumed 3000 ms and,
     * with no other toast pending, a second show() is posted after 1500 ms. 10 characters give
     * 1500 ms, a delay of 0, and no repeat.
     */
    public static void showInfoToast(Activity activity, String text, int gravity, int x, int y) {
        x = ddip(x, activity);
        y = ddip(y, activity);
        long toastTime = getToastTime(text);
        // Taken as the length of the platform duration picked below by the same 2999 threshold:
        // 3000 for LENGTH_LONG, 1500 for LENGTH_SHORT.
        long normalToastDuration = toastTime > 2999 ? 3000 : 1500;
        long additionalToastTime = getAdditionalToastTime(1);
        // Time the first show() does not cover, plus the wait for a toast of another kind; 12
        // characters give 1800 - 1500 + 0 = 300 ms.
        long repeatDelay = toastTime - normalToastDuration + additionalToastTime;
        final View layout;
        // Offsets here are already in pixels, matching what getXOffset and getYOffset return, so
        // the dp conversion must happen before this comparison.
        if (s_oldInfoToast == null ||
                s_oldInfoToast.getGravity() != gravity ||
                s_oldInfoToast.getXOffset() != x ||
                s_oldInfoToast.getYOffset() != y) {
            // The toast itself uses the application context, while its view is inflated through
            // the activity's inflater.
            s_oldInfoToast = new Toast(activity.getApplicationContext());
            layout = activity.getLayoutInflater().inflate(
                    R.layout.my_custom_info_toast,
                    (ViewGroup) activity.findViewById(R.id.info_toast_layout_root)
            );
            //text
            TextView toastText = (TextView) layout.findViewById(R.id.info_toast_text);
            toastText.setText(text);
            s_oldInfoToast.setGravity(gravity, x, y);
            s_oldInfoToast.setView(layout);
        } else {
            // Reused toast: its view already carries the gravity and offsets, so only the text
            // changes.
            layout = s_oldInfoToast.getView();
            ((TextView) layout.findViewById(R.id.info_toast_text)).setText(text);
        }
        // Uses the same 2999 threshold as normalToastDuration so the assumed length matches the
        // duration actually set.
        if (toastTime > 2999)
            s_oldInfoToast.setDuration(Toast.LENGTH_LONG);
        else
            s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
        s_oldInfoToast.show();
        // show again to extend the display beyond the standard toast duration
        if (repeatDelay > 250) {
            // Only delays above 250 ms get a second show(). The runnable reads the static field
            // when it runs, so it shows whichever info toast is cached at that moment, possibly
            // one created by a later call.
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (s_oldInfoToast != null)
                        s_oldInfoToast.show();
                }
            }, repeatDelay);
        }
        // The stored duration includes the extension, so a toast of another kind requested next
        // waits for this one's full, extended time.
        s_lastToastType = 1;
        s_lastToastDuration = toastTime + additionalToastTime;
        s_lastToastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Same flow as showInfoToast, with the warning layout and kind 2.
     */
    public static void showWarnToast(Activity activity, String text, int gravity, int x, int y) {
        x = ddip(x, activity);
        y = ddip(y, activity);
        long toastTime = getToastTime(text);
        long normalToastDuration = toastTime > 2999 ? 3000 : 1500;
        long additionalToastTime = getAdditionalToastTime(2);
        long repeatDelay = toastTime - normalToastDuration + additionalToastTime;
        final View layout;
        if (s_oldWarnToast == null ||
                s_oldWarnToast.getGravity() != gravity ||
                s_oldWarnToast.getXOffset() != x ||
                s_oldWarnToast.getYOffset() != y) {
            s_oldWarnToast = new Toast(activity.getApplicationContext());
            layout = activity.getLayoutInflater().inflate(
                    R.layout.my_custom_warn_toast,
                    (ViewGroup) activity.findViewById(R.id.warn_toast_layout_root)
            );
            //text
            TextView toastText = (TextView) layout.findViewById(R.id.warn_toast_text);
            toastText.setText(text);
            s_oldWarnToast.setGravity(gravity, x, y);
            s_oldWarnToast.setView(layout);
        } else { // same as last one, just change text
            layout = s_oldWarnToast.getView();
            ((TextView) layout.findViewById(R.id.warn_toast_text)).setText(text);
        }
        if (toastTime > 2999)
            s_oldWarnToast.setDuration(Toast.LENGTH_LONG);
        else
            s_oldWarnToast.setDuration(Toast.LENGTH_SHORT);
        s_oldWarnToast.show();
        // A long warning is shown again after the uncovered time; gaps of 250 ms or less get no
        // repeat.
        if (repeatDelay > 250) {
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (s_oldWarnToast != null)
                        s_oldWarnToast.show();
                }
            }, repeatDelay);
        }
        // Recording kind 2 makes a following info or error toast wait for this one.
        s_lastToastType = 2;
        s_lastToastDuration = toastTime + additionalToastTime;
        s_lastToastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Same flow as showInfoToast, with the error layout and kind 3. It shares s_oldErrToast with
     * showErrToastLowDuration, so either method may reuse a toast the other created.
     */
    public static void showErrToast(Activity activity, String text, int gravity, int x, int y) {
        x = ddip(x, activity);
        y = ddip(y, activity);
        long toastTime = getToastTime(text);
        long normalToastDuration = toastTime > 2999 ? 3000 : 1500;
        long additionalToastTime = getAdditionalToastTime(3);
        long repeatDelay = toastTime - normalToastDuration + additionalToastTime;
        final View layout;
        if (s_oldErrToast == null ||
                s_oldErrToast.getGravity() != gravity ||
                s_oldErrToast.getXOffset() != x ||
                s_oldErrToast.getYOffset() != y) {
            s_oldErrToast = new Toast(activity.getApplicationContext());
            layout = activity.getLayoutInflater().inflate(
                    R.layout.my_custom_err_toast,
                    (ViewGroup) activity.findViewById(R.id.err_toast_layout_root)
            );
            //text
            TextView toastText = (TextView) layout.findViewById(R.id.err_toast_text);
            toastText.setText(text);
            s_oldErrToast.setGravity(gravity, x, y);
            s_oldErrToast.setView(layout);
        } else { // same as last one, just change text
            layout = s_oldErrToast.getView();
            ((TextView) layout.findViewById(R.id.err_toast_text)).setText(text);
        }
        if (toastTime > 2999)
            s_oldErrToast.setDuration(Toast.LENGTH_LONG);
        else
            s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
        // First show covers up to the platform duration; the posted repeat below covers the rest.
        s_oldErrToast.show();
        if (repeatDelay > 250) {
            layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (s_oldErrToast != null)
                        s_oldErrToast.show();
                }
            }, repeatDelay);
        }
        s_lastToastType = 3;
        s_lastToastDuration = toastTime + additionalToastTime;
        s_lastToastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Error toast fixed to LENGTH_SHORT, with no repeat and no wait for a toast of another kind.
     * It still records itself, so the next toast of another kind waits up to 1500 ms.
     */
    public static void showErrToastLowDuration(Activity activity, String text, int gravity, int x, int y) {
        x = ddip(x, activity);
        y = ddip(y, activity);
        final View layout;
        if (s_oldErrToast == null ||
                s_oldErrToast.getGravity() != gravity ||
                s_oldErrToast.getXOffset() != x ||
                s_oldErrToast.getYOffset() != y) {
            s_oldErrToast = new Toast(activity.getApplicationContext());
            layout = activity.getLayoutInflater().inflate(
                    R.layout.my_custom_err_toast,
                    (ViewGroup) activity.findViewById(R.id.err_toast_layout_root)
            );
            //text
            TextView toastText = (TextView) layout.findViewById(R.id.err_toast_text);
            toastText.setText(text);
            s_oldErrToast.setGravity(gravity, x, y);
            s_oldErrToast.setView(layout);
        } else { // same as last one, just change text
            layout = s_oldErrToast.getView();
            ((TextView) layout.findViewById(R.id.err_toast_text)).setText(text);
        }
        // Set on every call because a reused toast may still carry LENGTH_LONG from showErrToast.
        s_oldErrToast.setDuration(Toast.LENGTH_SHORT);
        s_oldErrToast.show();
        s_lastToastType = 3;
        // 1500 matches the length assumed for LENGTH_SHORT in the timed show methods.
        s_lastToastDuration = 1500;
        s_lastToastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Info counterpart of showErrToastLowDuration, recording kind 1.
     */
    public static void showInfoToastLowDuration(Activity activity, String text, int gravity, int x, int y) {
        x = ddip(x, activity);
        y = ddip(y, activity);
        final View layout;
        if (s_oldInfoToast == null ||
                s_oldInfoToast.getGravity() != gravity ||
                s_oldInfoToast.getXOffset() != x ||
                s_oldInfoToast.getYOffset() != y) {
            s_oldInfoToast = new Toast(activity.getApplicationContext());
            layout = activity.getLayoutInflater().inflate(
                    R.layout.my_custom_info_toast,
                    (ViewGroup) activity.findViewById(R.id.info_toast_layout_root)
            );
            //text
            TextView toastText = (TextView) layout.findViewById(R.id.info_toast_text);
            toastText.setText(text);
            s_oldInfoToast.setGravity(gravity, x, y);
            s_oldInfoToast.setView(layout);
        } else { // same as last one, just change text
            layout = s_oldInfoToast.getView();
            ((TextView) layout.findViewById(R.id.info_toast_text)).setText(text);
        }
        // Set on every call because a reused toast may still carry LENGTH_LONG from showInfoToast.
        s_oldInfoToast.setDuration(Toast.LENGTH_SHORT);
        s_oldInfoToast.show();
        s_lastToastType = 1;
        s_lastToastDuration = 1500;
        s_lastToastTimeStamp = System.currentTimeMillis();
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest integer: 10 dp at
     * density 1.5 gives 15, and 3 dp gives 4.5, rounded to 5.
     */
    static int ddip(int dp, Context context) {
        float scaleFactor = context.getResources().getDisplayMetrics().density; //1.5 for example
        return Math.round(dp * scaleFactor);
    }

    /**
     * 150 ms per character, clamped to 1500..6000. Example: 7 characters give 1050, raised to
     * 1500; 20 give 3000; 50 give 7500, cut to 6000. text must not be null.
     */
    private static long getToastTime(String text) {
        int size = text.length();
        Long time = size * 100L + size * 50L;
        if (time < 1500)
            time = 1500L;
        else if (time > 6000)
            time = 6000L;
        return time;
    }

    /**
     * title and message are string resource ids, and icon is an optional drawable id. Yes and No
     * call the listener without a null check and then dismiss. Cancelling with back or an outside
     * touch only dismisses and calls neither method.
     */
    public static void showYesNoDialog(
            Context context, int title, int message, Integer icon, final YesNoListener yesNoListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != null)
            builder.setIcon(icon);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        yesNoListener.yes();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(android.R.string.no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        yesNoListener.no();
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // The dialog is created and shown here and not returned, so callers cannot keep a
        // reference to it.
        builder.create().show();
    }

    /**
     * Callbacks of showYesNoDialog; one runs per button press, none on cancel.
     */
    public interface YesNoListener {
        void yes();

        void no();
    }

    /**
     * Builds the dialog but does not show it, leaving show() to the caller. clickListener may be
     * null and runs only on OK, not on cancel.
     */
    public static AlertDialog getOkDialog(
            Context context, int title, int message, Integer icon,
            final DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != null)
            builder.setIcon(icon);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null)
                            clickListener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Uses a custom layout holding the problem and solution texts. The positive button appears
     * only when doSolution is non-null; the negative button is always added, with cancelSolution
     * optional. Cancelling by back or outside touch calls neither callback.
     */
    public static AlertDialog getSolutionDialog(
            Context context, String problem, String solution,
            String doSolutionTxt,
            final View.OnClickListener doSolution,
            String cancelSolutionTxt,
            final View.OnClickListener cancelSolution) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the dialog attaches it through setView below.
        View view = inflater.inflate(R.layout.dialog_solution, null);
        ((TextView) view.findViewById(R.id.problem_txt)).setText(problem);
        ((TextView) view.findViewById(R.id.sol_txt)).setText(solution);
//      do solution button
        if (doSolution != null)
            builder.setPositiveButton(doSolutionTxt,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // View listeners receive null instead of a view, so they must not use
                            // their argument.
                            doSolution.onClick(null);
                            dialog.dismiss();
                        }
                    });
//      change default layout to solution description
        builder.setView(view);
        builder.setCancelable(true);
//      cancel button
        builder.setNegativeButton(cancelSolutionTxt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelSolution != null)
                            cancelSolution.onClick(null);
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Maps the dark-theme flag (false when unset) and the accent index (0 when unset) to a style.
     * Indexes 0..6 pick a variant, and any other value falls back to the base light or dark theme.
     */
    public static int resolveTheme(Context context) {
        boolean dark = Pref.DARK_THEME.getAsBoolOrFalse(context);
        int theme = Pref.COLOR_ACCENT_IDX.getAsInt(context, 0);
        if (dark) {
            switch (theme) {
                case 0:
                    return R.style.DarkTheme;
                case 1:
                    return R.style.DarkTheme_Rose;
                case 2:
                    return R.style.DarkTheme_Green;
                case 3:
                    return R.style.DarkTheme_Orange;
                case 4:
                    return R.style.DarkTheme_Purple;
                case 5:
                    return R.style.DarkTheme_Yellow;
                case 6:
                    return R.style.DarkTheme_Teal;
                default:
                    return R.style.DarkTheme;
            }
        } else {
            switch (theme) {
                case 0:
                    return R.style.LightTheme;
                case 1:
                    return R.style.LightTheme_Rose;
                case 2:
                    return R.style.LightTheme_Green;
                case 3:
                    return R.style.LightTheme_Orange;
                case 4:
                    return R.style.LightTheme_Purple;
                case 5:
                    return R.style.LightTheme_Yellow;
                case 6:
                    return R.style.LightTheme_Teal;
                default:
                    return R.style.LightTheme;
            }
        }
    }

    /**
     * With a color on API 21 or later, picks the style whose accent color resource equals the
     * given color value. Checks run in a fixed order, so the first matching resource wins, and an
     * unmatched color gives the base theme. A null color or an older API falls back to the
     * preference index.
     */
    public static int resolveTheme(Context context, Integer accentColor) {
        if (accentColor == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return resolveTheme(context);
        } else {
            boolean dark = Pref.DARK_THEME.getAsBoolOrFalse(context);
            if (dark) {
                if (sameColor(accentColor, R.color.transparent_gray_60, context))
                    return R.style.DarkTheme;
                else if (sameColor(accentColor, R.color.pink2, context))
                    return R.style.DarkTheme_Rose;
                else if (sameColor(accentColor, R.color.light_green, context))
                    return R.style.DarkTheme_Green;
                else if (sameColor(accentColor, R.color.deep_orange, context))
                    return R.style.DarkTheme_Orange;
                else if (sameColor(accentColor, R.color.indigo, context))
                    return R.style.DarkTheme_Purple;
                else if (sameColor(accentColor, R.color.amber, context))
                    return R.style.DarkTheme_Yellow;
                else if (sameColor(accentColor, R.color.blue_gray, context))
                    return R.style.DarkTheme_Teal;
                else
                    return R.style.DarkTheme;
            } else {
                if (sameColor(accentColor, R.color.transparent_gray_60, context))
                    return R.style.LightTheme;
                else if (sameColor(accentColor, R.color.pink2, context))
                    return R.style.LightTheme_Rose;
                else if (sameColor(accentColor, R.color.light_green, context))
                    return R.style.LightTheme_Green;
                else if (sameColor(accentColor, R.color.deep_orange, context))
                    return R.style.LightTheme_Orange;
                else if (sameColor(accentColor, R.color.indigo, context))
                    return R.style.LightTheme_Purple;
                else if (sameColor(accentColor, R.color.amber, context))
                    return R.style.LightTheme_Yellow;
                else if (sameColor(accentColor, R.color.blue_gray, context))
                    return R.style.LightTheme_Teal;
                else
                    return R.style.LightTheme;
            }
        }
    }

    /**
     * Reads names from the themeNames array: light themes at 0..6 and dark themes at 7..13, so a
     * dark name sits at accent index plus 7. Out-of-range indexes give the base names at 0 or 7.
     * The array needs at least 14 entries.
     */
    public static String resolveThemeName(Context context) {
        boolean dark = Pref.DARK_THEME.getAsBoolOrFalse(context);
        int theme = Pref.COLOR_ACCENT_IDX.getAsInt(context, 0);
        final String names[] = context.getResources().getStringArray(R.array.themeNames);
        if (dark) {
            switch (theme) {
                case 0:
                    return names[7];
                case 1:
                    return names[8];
                case 2:
                    return names[9];
                case 3:
                    return names[10];
                case 4:
                    return names[11];
                case 5:
                    return names[12];
                case 6:
                    return names[13];
                default:
                    return names[7];
            }
        } else {
            switch (theme) {
                case 0:
                    return names[0];
                case 1:
                    return names[1];
                case 2:
                    return names[2];
                case 3:
                    return names[3];
                case 4:
                    return names[4];
                case 5:
                    return names[5];
                case 6:
                    return names[6];
                default:
                    return names[0];
            }
        }
    }

    /**
     * Resolves the color resource to its ARGB value and compares it to color1 by value through
     * Integer.equals, which boxes color2; color1 must be non-null.
     */
    static boolean sameColor(Integer color1, int resColor, Context context) {
        int color2 = context.getResources().getColor(resColor);
        return color1.equals(color2);
    }

    /**
     * Clears focus first, then hides the soft keyboard for the window holding the field. If the
     * input method service is unavailable, only the focus change happens.
     */
    public static void hideKeyboard(EditText editText, Context context) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Same dialog as getOkDialog, but shown at once and not returned.
     */
    public static void showOkDialog(
            Context context, int title, int message, Integer icon,
            final DialogInterface.OnClickListener clickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != null)
            builder.setIcon(icon);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (clickListener != null)
                            clickListener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Depth-first, pre-order search that checks v itself before its children. It returns the first
     * view assignable to type, or null when none exists. Example: for a layout holding a frame
     * that wraps an EditText, followed by a second EditText, the wrapped one is returned.
     */
    public static <T extends View> T findViewByType(final View v, final Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) v;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View child = vp.getChildAt(i);
                T maybe = findViewByType(child, type);
                if (maybe != null)
                    return maybe;
            }
        }
        return null;
    }

    /**
     * Loads the animation resource with the view's own context and starts it at once.
     */
    public static void animate(View view, int animation) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), animation);
        view.startAnimation(anim);
    }

    /**
     * Resolves the attribute in the current theme, following references to their final value. It
     * returns the raw data, which is the color integer when the attribute resolves to a color.
     */
    public static int getAttrColor(int attr, Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Returns the resource id the attribute points to, or 0 when it holds none. The TypedArray is
     * recycled after reading, as the platform requires.
     */
    public static int getAttrDrawable(int attr, Context context) {
        int[] attrs = new int[]{attr};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int id = ta.getResourceId(0, 0);
        ta.recycle();
        return id;
    }
}
