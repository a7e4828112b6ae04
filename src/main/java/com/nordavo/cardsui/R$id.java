/*
 * Holds int view identifiers for card and stack layout parts, such as content, separator, list,
 * placeholder, title, container and table views.
 */
package com.nordavo.cardsui;

public final class R$id {
    public static final int cardContent=0x7f09011a;
    public static final int card_separator=0x7f09011b;
    public static final int listView=0x7f090367;
    public static final int placeholder=0x7f090446;
    public static final int stackContainer=0x7f090504;
    public static final int stackRoot=0x7f090505;
    public static final int stackTitle=0x7f090506;
    public static final int sticky=0x7f090516;
    public static final int tableLayout=0x7f090540;
    public R$id() {}
}
