/*
 * Tooltip dismiss handler: when a tooltip it is attached to closes, it also dismisses the
 * fragment's main tooltip if that one is still showing.
 */
package com.elsazo.myki_pet.fragments;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class MapPositionMainTooltipDismissListener implements SimpleTooltip.OnDismissListener {
    final FragmentMapPosition fragment;

    MapPositionMainTooltipDismissListener(FragmentMapPosition position) {
        fragment = position;
    }

    public void onDismiss(SimpleTooltip tooltip) {
        if (fragment.myTooltip != null && fragment.myTooltip.isShowing()) {
            fragment.myTooltip.dismiss();
        }
    }
}
