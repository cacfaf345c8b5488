/*
 * Builds the info screen with version text and buttons for support mail, rating, the publisher's
 * other apps and a promo for a companion app. Rating, other apps and the promo each open a market
 * link and show an error toast if no app can handle it. Logo taps cycle a rotate animation and, on
 * every fifteenth tap, speak a random text from a string array and set the promo dismiss counter
 * back to 1. The promo button and its dialog share that counter with the buttons bar: each "later"
 * tap lowers it, and the promo hides once it drops below 0.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.utils.PackageUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;
import com.blogspot.dordenix.oknoty.view.FTLinearLayout;
import com.blogspot.dordenix.oknoty.view.fab.AnimatedFab;

import java.util.Random;

@SuppressWarnings("deprecation")
public class InfoFragment extends Fragment {

    FTLinearLayout  root = null;
    /**
     * Counts logo taps while this view exists. It is never reset, so the modulo checks below keep
     * cycling.
     */
    int logoClickCounter = 0;

    Random rnd;
    String eggs[];
    AnimatedFab fabNoty;
    Button okMoney;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (FTLinearLayout) inflater.inflate(R.layout.fragment_info, container, false);

        TextView header = (TextView) root.findViewById(R.id.header);
        header.setText(R.string.info_header);

        TextView version = (TextView) root.findViewById(R.id.version);
        version.setText(getString(R.string.version) + " " + PackageUtils.getAppVersion(getActivity()) + " " + "★");

        Button support = (Button) root.findViewById(R.id.support);
        Button rate = (Button) root.findViewById(R.id.rate);
        Button others = (Button) root.findViewById(R.id.others);

        support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                support();
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate();
            }
        });
        others.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                others();
            }
        });

        rnd = new Random(System.currentTimeMillis());
        eggs = getResources().getStringArray(R.array.ester_egg_texts);

        fabNoty = new AnimatedFab();
        fabNoty.init(root.findViewById(R.id.info_fab_parent), R.id.about_icon, R.anim.utilslib_rotate_0_to_135);
        fabNoty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every fifth tap loads the reverse rotation and other taps load the forward one.
                // On the fifteenth tap both checks hold, so it uses the reverse rotation and also
                // speaks.
                logoClickCounter++;
                if (logoClickCounter % 5 == 0) {
                    fabNoty.setFabClickAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.utilslib_rotate_135_to_0));
                }
                else {
                    fabNoty.setFabClickAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.utilslib_rotate_0_to_135));
                }
                if (logoClickCounter % 15 == 0) {
                    // The remainder's magnitude is below eggs.length, so abs gives an index from 0
                    // to length minus 1. The array needs at least one entry.
                    SettingsFragment.sayByVoice(getActivity(), eggs[Math.abs(rnd.nextInt() % eggs.length)]);
                    // This puts the counter back to 1, above -1, so a dismissed promo becomes
                    // eligible again.
                    Pref.WIFE_DISMISS_COUNTER.putInt(1, getActivity());
                }
            }
        });

        okMoney = (Button) root.findViewById(R.id.okmoney);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            okMoney.setBackgroundResource(R.drawable.selector_accent_colored_btn);
        }

        okMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWifePromo();
            }
        });

        // Runs once per view creation. Later changes come from the dismiss button, which forces
        // the button hidden.
        updateWifePromo(false);

        return root;
    }

    /**
     * Uses the same conditions as the buttons bar promo check, plus forceInvisible, which hides
     * the button whatever the counter says.
     */
    void updateWifePromo(boolean forceInvisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !forceInvisible
                && Pref.WIFE_DISMISS_COUNTER.getAsInt(getActivity(), 2) > -1
                && !PackageUtils.isPackageInstalled("com.blogspot.dordenix.okmoney", getActivity())
                && !PackageUtils.isPackageInstalled("com.blogspot.dordenix.okmoney.ad2", getActivity())) {
            okMoney.setVisibility(View.VISIBLE);
        }
        else {
            okMoney.setVisibility(View.GONE);
        }
    }


    void rate() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            UICommons.showErrToast(getActivity(), getResources().getString(R.string.market_not_found_msg), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    }

    /**
     * Setting the dialog view by layout id needs API 21 or later, so older releases do nothing.
     */
    void showWifePromo() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        Activity context = getActivity();

        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.LightTheme_Teal);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

        builder.setView(R.layout.dialog_gopro);
        builder.setCancelable(true);

        final Dialog dialog = builder.create();
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The title feature must be requested before show(), while the window is not yet
            // displayed.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        dialog.show();

        // The buttons can only be looked up after show() has inflated the layout.
        if (dialogWindow != null) {

            final Button later = (Button) dialogWindow.findViewById(R.id.kill_cat);
            final Button now = (Button) dialogWindow.findViewById(R.id.save_cat);
            final ScrollView scroll = (ScrollView) dialogWindow.findViewById(R.id.scroll);


            later.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting from the default of 2, each tap goes 2, 1, 0, -1, so the third
                    // "later" tap hides the promo on later checks.
                    Pref.WIFE_DISMISS_COUNTER.putInt(Pref.WIFE_DISMISS_COUNTER.getAsInt(getActivity(), 2) - 1, getActivity());
                    updateWifePromo(true);
                    dialog.dismiss();
                }
            });

            now.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWifeADPageInGooglePlay();
                    dialog.dismiss();
                }
            });

            // Scrolls to the bottom after 200 ms, once the dialog layout has been measured.
            scroll.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 200);
        }
    }

    void openWifeADPageInGooglePlay() {
        Uri uri = Uri.parse("market://details?id=com.blogspot.dordenix.okmoney");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            UICommons.showErrToast(getActivity(), getResources().getString(R.string.market_not_found_msg), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    }

    void others() {
        Uri uri = Uri.parse("market://search?q=pub:\"Sample Developer\"");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            UICommons.showErrToast(getActivity(), getResources().getString(R.string.market_not_found_msg), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 35);
        }
    }

    /**
     * The email body is the template plus the device details, so support requests arrive with
     * device information. A chooser is always shown.
     */
    void support() {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String subject = getString(R.string.support_subject);
        String text = getString(R.string.support_template);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getString(R.string.support_to) });
        sendIntent.putExtra(Intent.EXTRA_TEXT, text + "\n\n================\n\n" + PackageUtils.getDeviceDetails(getActivity()));

        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        startActivity(Intent.createChooser(sendIntent, getString(R.string.support_send_chooser_ttl)));
    }

}
