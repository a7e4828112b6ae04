package com.caldanix.fieldservice.ui;

/**
 * Common type for list entries; isSection tells header entries apart.
 */
public interface CommandListItem {

    /**
     * Specifies if item is section header.
     * 
     * @return {@literal true} if header, {@literal false} otherwise
     */
    public boolean isSection();
}
