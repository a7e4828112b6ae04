// Stand-in for MPAndroidChart's ColorTemplate (2.x API): turns color resource ids into colors.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

import java.util.ArrayList;

public class ColorTemplate {

    public ColorTemplate() {
    }

    /** The colors of the given color resources, in order. */
    public static ArrayList<Integer> createColors(Resources r, int[] colors) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int id : colors) {
            result.add(r.getColor(id));
        }
        return result;
    }
}
