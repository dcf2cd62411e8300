package com.elsazo.myki_pet.fragments;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

/**
 * Dismiss listener that closes myTooltip as well when its own tooltip is dismissed.
 */
class FragmentMapPosition$5 implements SimpleTooltip.OnDismissListener {
    final FragmentMapPosition fragment;

    FragmentMapPosition$5(FragmentMapPosition position) {
        fragment = position;
    }

    public void onDismiss(SimpleTooltip tooltip) {
        if (fragment.myTooltip != null && fragment.myTooltip.isShowing()) {
            fragment.myTooltip.dismiss();
        }
    }
}
