/*
 * Holds int resource identifiers for the light and dark card background drawables.
 */
package com.nordavo.cardsui;

public final class R$drawable {
    public static final int card_background=0x7f0800f3;
    public static final int card_background_dark=0x7f0800f4;
    public R$drawable() {}
}
