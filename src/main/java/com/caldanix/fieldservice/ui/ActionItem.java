package com.caldanix.fieldservice.ui;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an icon with a title below it. The action id is handed to the
 * popup's OnActionItemClickListener, so callers tell the entries apart by it.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
