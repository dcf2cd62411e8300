/*
 * Tooltip dismiss handler that adds one to the count stored under the fragment's tooltip key,
 * starting from 1 when unset so the first store is 2. It then hides the skip and next tooltips if
 * still showing, and reaches its Context through the fragment's static root view.
 */
package com.elsazo.myki_pet.fragments;

import com.elsazo.myki_pet.Preferences;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class MapPositionSkipTooltipDismissListener implements SimpleTooltip.OnDismissListener {
    final FragmentMapPosition fragment;

    MapPositionSkipTooltipDismissListener(FragmentMapPosition position) {
        fragment = position;
    }

    public void onDismiss(SimpleTooltip tooltip) {
        Preferences.putInt(FragmentMapPosition.v.getContext(), "tooltipcount_main",
                Preferences.getInt(FragmentMapPosition.v.getContext(), "tooltipcount_main", 1) + 1);
        if (fragment.tooltipSkip != null && fragment.tooltipSkip.isShowing()) {
            fragment.tooltipSkip.dismiss();
        }
        if (fragment.tooltipNext != null && fragment.tooltipNext.isShowing()) {
            fragment.tooltipNext.dismiss();
        }
    }
}
