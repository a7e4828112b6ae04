/*
 * Immutable list entry holding a title, an image ID and a command ID, and it always reports itself
 * as a non-section row.
 */
package com.caldanix.fieldservice.ui;

public class CommandListActionItem implements CommandListItem {
    private final String title;
    private final int    imageID;
    private final int    commandID;


    public CommandListActionItem(String title, int imageID, int commandID) {
        this.title = title;
        this.imageID = imageID;
        this.commandID = commandID;
    }

    /**
     * This form stores 0 as the image ID.
     */
    public CommandListActionItem(String title, int commandID) {
        this.title = title;
        this.imageID = 0;
        this.commandID = commandID;
    }

    public String getTitle() {
        return title;
    }

    public int getImageID() {
        return imageID;
    }

    public int getCommandID() {
        return commandID;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
