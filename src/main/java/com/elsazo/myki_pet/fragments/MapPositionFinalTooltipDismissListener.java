/*
 * Handles dismissal of the last map-position tooltip. It writes 16 into the "tooltipcount_main"
 * preference, then closes the fragment's tooltipNext and myTooltip if they are still open.
 */
package com.elsazo.myki_pet.fragments;

import com.elsazo.myki_pet.Preferences;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

/**
 * Dismiss listener that stores a fixed count of 16 and closes the other two tooltips.
 */
class MapPositionFinalTooltipDismissListener implements SimpleTooltip.OnDismissListener {
    final FragmentMapPosition fragment;

    MapPositionFinalTooltipDismissListener(FragmentMapPosition position) {
        fragment = position;
    }

    public void onDismiss(SimpleTooltip tooltip) {
        // The context comes from the static FragmentMapPosition.v, so that view must be set before
        // any dismiss.
        Preferences.putInt(FragmentMapPosition.v.getContext(), "tooltipcount_main", 16);
        // Null and isShowing checks skip tooltips that were never created or are already closed.
        if (fragment.tooltipNext != null && fragment.tooltipNext.isShowing()) {
            fragment.tooltipNext.dismiss();
        }
        if (fragment.myTooltip != null && fragment.myTooltip.isShowing()) {
            fragment.myTooltip.dismiss();
        }
    }
}
