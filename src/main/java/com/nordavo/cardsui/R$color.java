/*
 * Holds the int resource identifier for the card title text color.
 */
package com.nordavo.cardsui;

public final class R$color {
    public static final int card_title_text=0x7f060049;
    public R$color() {}
}
