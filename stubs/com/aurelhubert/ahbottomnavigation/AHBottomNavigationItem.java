// Stand-in for the ahbottomnavigation library's AHBottomNavigationItem (the served 2.2.0 AAR is
// built on android.support, which is not on the class path): one tab of the AHBottomNavigation
// stand-in, a title and the drawable resource of its icon.
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {

    private final String title;
    private final int drawableRes;

    public AHBottomNavigationItem(String title, int drawableRes) {
        this.title = title;
        this.drawableRes = drawableRes;
    }

    String getTitle() {
        return title;
    }

    int getDrawableRes() {
        return drawableRes;
    }
}
