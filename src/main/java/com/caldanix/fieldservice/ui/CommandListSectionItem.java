package com.caldanix.fieldservice.ui;

/**
 * Section header of a command list: a title above the CommandListActionItems that follow it. It
 * carries no command and is never clicked.
 */
public class CommandListSectionItem implements CommandListItem {
    private final String title;

    public CommandListSectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
