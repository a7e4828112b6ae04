/*
 * Holds int identifiers for the card layouts: single- and multi-column card views, header, card
 * items, empty first and last items, and stack items.
 */
package com.nordavo.cardsui;

public final class R$layout {
    public static final int cards_view=0x7f0c0054;
    public static final int cards_view_multicolumn=0x7f0c0055;
    public static final int header=0x7f0c023e;
    public static final int item_card=0x7f0c0243;
    public static final int item_card_empty_last=0x7f0c0245;
    public static final int item_play_card_empty_first=0x7f0c0246;
    public static final int item_stack=0x7f0c0247;
    public R$layout() {}
}
