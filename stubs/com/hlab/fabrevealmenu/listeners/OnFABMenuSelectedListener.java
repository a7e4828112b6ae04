// Stand-in for the fabrevealmenu library's OnFABMenuSelectedListener: told which item of a
// FABRevealMenu the user picked.
package com.hlab.fabrevealmenu.listeners;

import android.view.View;

public interface OnFABMenuSelectedListener {
    /** view is the picked row, id the menu item's id from the menu resource. */
    void onMenuItemSelected(View view, int id);
}
