/*
 * Dismiss handler for the skip tooltip. It adds one to the fragment's stored tooltip counter,
 * treating an unset value as 1 so that the first skip stores 2, then closes the skip and next
 * tooltips if they are still showing.
 */
package com.elsazo.myki_pet.fragments;

import com.elsazo.myki_pet.Preferences;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

class PawSkipTooltipDismissListener implements SimpleTooltip.OnDismissListener {
   final FragmentPaw fragment;

   PawSkipTooltipDismissListener(FragmentPaw frag){
      fragment = frag;
   }

   @Override
   public void onDismiss(SimpleTooltip tooltip) {

      Preferences.putInt(fragment.view.getContext(),
              "tooltipcount_paw", Preferences.getInt(fragment.view.getContext(), "tooltipcount_paw", 1) + 1);
      if (fragment.tooltipSkip != null && fragment.tooltipSkip.isShowing()) {
         fragment.tooltipSkip.dismiss();

      }

      if (fragment.tooltipNext != null && fragment.tooltipNext.isShowing()) {
         fragment.tooltipNext.dismiss();

      }
   }
}
