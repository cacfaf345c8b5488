/*
 * Shows a bar of four image buttons that act as page tabs. The selected button is drawn opaque and
 * the others are faded. A click selects its page, persists the index and tells an optional
 * listener the old and new index. On Lollipop and later the help icon may switch to a promo icon.
 * If the command file-name check fails, the host activity is closed after eight seconds.
 */
package com.blogspot.dordenix.oknoty.ui;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blogspot.dordenix.oknoty.R;
import com.blogspot.dordenix.oknoty.command.Command;
import com.blogspot.dordenix.oknoty.utils.PackageUtils;
import com.blogspot.dordenix.oknoty.utils.Pref;
import com.blogspot.dordenix.oknoty.utils.UICommons;

import java.util.ArrayList;
import java.util.List;

public class ButtonsFragment extends Fragment {

    LinearLayout              root         = null;
    List<ImageView>           buttons      = null;

    /**
     * -1 means no page is selected yet. It is reset to -1 whenever the view or fragment is
     * destroyed.
     */
    int                       selectedIdx  = -1;

    public static final int   DEFAULT_PAGE_IDX       = 0;

    OnPageChangedListener     pageChangedListener    = null;
    /**
     * Time of the last accepted click, used to throttle taps.
     */
    volatile long             lastClickTs    = 0;

    public static interface OnPageChangedListener {
        public void onPageChanged(int oldIdx, int newIdx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.fragment_buttons_bar, container, false);

        // The order of adding defines the page indices: 0 noty, 1 list, 2 settings, 3 help.
        buttons = new ArrayList<ImageView>();
        buttons.add((ImageView) root.findViewById(R.id.btn_noty));
        buttons.add((ImageView) root.findViewById(R.id.btn_list));
        buttons.add((ImageView) root.findViewById(R.id.btn_settings));
        buttons.add((ImageView) root.findViewById(R.id.btn_help));

        if(doWeNeedToShowPromo()){
            switchHelpIconToPromo();
        }

        initBtnListeners();


        if (!Command.checkFileNameCorrect(getActivity())) {
            // The activity is checked again when the delay ends, because it may already be gone or
            // finishing.
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            }, 8000);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        this.selectedIdx = -1;
        this.pageChangedListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.selectedIdx = -1;
        this.pageChangedListener = null;
        super.onDestroy();
    }

    public void setPageChangedListener(OnPageChangedListener pageChangedListener) {
        this.pageChangedListener = pageChangedListener;
    }

    public int getSelectedPageIdx() {
        return selectedIdx;
    }

    /**
     * On the first selection, oldIdx equals the new index, e.g. a first selectPage(2) reports (2,
     * 2). idx must be 0..3 or buttons.get throws.
     */
    public void selectPage(int idx) {
        unselectAll();

        final int oldIdx = selectedIdx == -1 ? idx : selectedIdx;
        selectedIdx = idx;
        buttons.get(idx).setAlpha(SELECTED_ALPHA);

        Pref.LAST_ACTIVE_TAB.putInt(selectedIdx, getActivity());

        if (pageChangedListener != null) {
            pageChangedListener.onPageChanged(oldIdx, selectedIdx);
        }
    }


    /**
     * The promo needs API 21 or later, a dismiss counter above -1 (default 2) and neither
     * companion package installed.
     */
    boolean doWeNeedToShowPromo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Pref.WIFE_DISMISS_COUNTER.getAsInt(getActivity(), 2) > -1 &&
                    !PackageUtils.isPackageInstalled("com.blogspot.dordenix.okmoney", getActivity()) &&
                    !PackageUtils.isPackageInstalled("com.blogspot.dordenix.okmoney.ad2", getActivity());
    }

    void switchHelpIconToPromo() {
        // Index 3 is the help button.
        buttons.get(3).setImageResource(UICommons.getAttrDrawable(R.attr.help_btn2, getActivity()));
    }

    void initBtnListeners() {
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View btn) {

                long now = System.currentTimeMillis();
                // Taps less than 500 ms after the last accepted one are ignored, e.g. taps at 0 ms
                // and 300 ms select only once. Ignored taps do not move lastClickTs.
                if (now - lastClickTs < 500) {
                    return;
                }
                lastClickTs = now;

                int idx = getBtnIdx(btn);
                // Tapping the page that is already selected does nothing.
                if (idx != selectedIdx) {
                    selectPage(idx);
                }
            }
        };

        for (ImageView btn : buttons) {
            btn.setOnClickListener(btnListener);
        }
    }

    /**
     * Matches by identity with the views held in buttons. Any other view throws.
     */
    int getBtnIdx(View view) {
        int index = 0;
        for (ImageView btn : buttons) {
            if (btn == view) {
                return index;
            }
            index++;
        }
        throw new RuntimeException("Given View is not a button from our bar!");
    }

    void unselectAll() {
        for (ImageView btn : buttons) {
            btn.setAlpha(UNSELECTED_ALPHA);
        }
    }

    final static float SELECTED_ALPHA = 1f;
    final static float UNSELECTED_ALPHA = 0.4f;

}
