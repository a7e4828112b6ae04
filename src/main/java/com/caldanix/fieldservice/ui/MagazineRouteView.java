/*
 * A row view for a six-column grid, drawn in one of two modes chosen by setIsHeader. Item rows
 * draw an optional multi-line name in the left half and an "X" in each column whose flag in the
 * map given to setMagazineMap is true. Header rows draw the name and six month labels worked out
 * from the current date, with single months before a threshold year and month pairs from it
 * onward. The name and column data are set from outside, and onMeasure uses the height that
 * setName computed. Both modes share one TextPaint and change its size and alignment while
 * drawing.
 */
package com.caldanix.fieldservice.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.caldanix.fieldservice.R;

import java.util.Calendar;

public class MagazineRouteView extends androidx.appcompat.widget.AppCompatImageView {
    private Paint mBackgroundPaint;
    private Paint mGridPaint;
    private TextPaint mTextPaint;
    private String msName;
    /**
     * One flag per column, read in order; only the first six entries can be shown.
     */
    private boolean[] mbMagazineMap;
    private boolean mbDisplayName;
    /**
     * Height the name needs, set by setName; onMeasure never goes below it.
     */
    private int miMinHeight;
    private boolean mbIsHeader;
    /**
     * scaledDensity, used for text sizes so they follow the user's font scale; mdensity below is
     * used for dp margins.
     */
    private float mScale;
    private float mdensity;

    /**
     * Scratch rectangle reused by drawString for each line, so drawing must stay on one thread.
     */
    final Rect bounds = new Rect();

    /**
     * Shared by every instance and filled once from the locale active at first construction; index
     * 0 is January, matching Calendar.MONTH.
     */
    private static String[] msMonths;
    private static String[] msMonthsFull;

    public MagazineRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Counts exact char matches; setName uses it to get the number of lines in a name (newlines
     * plus one).
     */
    public static int countOccurrences(String haystack, char needle)
    {
        int count = 0;
        for (int i=0; i < haystack.length(); i++)
        {
            if (haystack.charAt(i) == needle)
            {
                count++;
            }
        }
        return count;
    }

    private void init(Context context) {
        //Setup Background
        final Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        mdensity = metrics.density;

        mScale = metrics.scaledDensity;

        // Transparent white is kept when the theme attribute is missing or not a color.
        int color = 0x00FFFFFF;
        int fillcolor = 0x00FFFFFF;

        mBackgroundPaint = new Paint();
        mTextPaint = new TextPaint();
        mGridPaint = new Paint();

        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        TypedValue dialogIconValue = new TypedValue();
        // Resolved with resolveRefs true; only color-typed results are taken, so a reference to a
        // drawable or other kind leaves the default.
        context.getTheme().resolveAttribute(R.attr.magazineRouteViewColor, dialogIconValue, true);
        if(dialogIconValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && dialogIconValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = dialogIconValue.data;
        }
        mBackgroundPaint.setColor(color);
        mBackgroundPaint.setStrokeWidth(2);


        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // 20 sp; drawHeader switches to 10 sp for month labels and leaves it there, which drawItem
        // and setName then use.
        mTextPaint.setTextSize(20 * mScale);
        mTextPaint.setColor(color);
        mTextPaint.setFakeBoldText(false);
        mTextPaint.setAntiAlias(true);

        TypedValue gridColorValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.magazineRouteViewGridColor, gridColorValue, true);
        if(gridColorValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && gridColorValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            fillcolor = gridColorValue.data;
        }
        mGridPaint.setStyle(Paint.Style.FILL);
        mGridPaint.setColor(fillcolor);
        mGridPaint.setStrokeWidth(3);

        mbDisplayName = true;
        miMinHeight = 0;
        mbIsHeader = false;

        // Filled only while null, so later instances reuse the arrays.
        if(msMonths == null) {
            msMonths = new String[12];
            msMonths[0] = DateUtils.getMonthString(Calendar.JANUARY, DateUtils.LENGTH_MEDIUM);
            msMonths[1] = DateUtils.getMonthString(Calendar.FEBRUARY, DateUtils.LENGTH_MEDIUM);
            msMonths[2] = DateUtils.getMonthString(Calendar.MARCH, DateUtils.LENGTH_MEDIUM);
            msMonths[3] = DateUtils.getMonthString(Calendar.APRIL, DateUtils.LENGTH_MEDIUM);
            msMonths[4] = DateUtils.getMonthString(Calendar.MAY, DateUtils.LENGTH_MEDIUM);
            msMonths[5] = DateUtils.getMonthString(Calendar.JUNE, DateUtils.LENGTH_MEDIUM);
            msMonths[6] = DateUtils.getMonthString(Calendar.JULY, DateUtils.LENGTH_MEDIUM);
            msMonths[7] = DateUtils.getMonthString(Calendar.AUGUST, DateUtils.LENGTH_MEDIUM);
            msMonths[8] = DateUtils.getMonthString(Calendar.SEPTEMBER, DateUtils.LENGTH_MEDIUM);
            msMonths[9] = DateUtils.getMonthString(Calendar.OCTOBER, DateUtils.LENGTH_MEDIUM);
            msMonths[10] = DateUtils.getMonthString(Calendar.NOVEMBER, DateUtils.LENGTH_MEDIUM);
            msMonths[11] = DateUtils.getMonthString(Calendar.DECEMBER, DateUtils.LENGTH_MEDIUM);
        }
        if(msMonthsFull == null) {
            msMonthsFull = new String[12];
            msMonthsFull[0] = DateUtils.getMonthString(Calendar.JANUARY, DateUtils.LENGTH_LONG);
            msMonthsFull[1] = DateUtils.getMonthString(Calendar.FEBRUARY, DateUtils.LENGTH_LONG);
            msMonthsFull[2] = DateUtils.getMonthString(Calendar.MARCH, DateUtils.LENGTH_LONG);
            msMonthsFull[3] = DateUtils.getMonthString(Calendar.APRIL, DateUtils.LENGTH_LONG);
            msMonthsFull[4] = DateUtils.getMonthString(Calendar.MAY, DateUtils.LENGTH_LONG);
            msMonthsFull[5] = DateUtils.getMonthString(Calendar.JUNE, DateUtils.LENGTH_LONG);
            msMonthsFull[6] = DateUtils.getMonthString(Calendar.JULY, DateUtils.LENGTH_LONG);
            msMonthsFull[7] = DateUtils.getMonthString(Calendar.AUGUST, DateUtils.LENGTH_LONG);
            msMonthsFull[8] = DateUtils.getMonthString(Calendar.SEPTEMBER, DateUtils.LENGTH_LONG);
            msMonthsFull[9] = DateUtils.getMonthString(Calendar.OCTOBER, DateUtils.LENGTH_LONG);
            msMonthsFull[10] = DateUtils.getMonthString(Calendar.NOVEMBER, DateUtils.LENGTH_LONG);
            msMonthsFull[11] = DateUtils.getMonthString(Calendar.DECEMBER, DateUtils.LENGTH_LONG);
        }
    }

    /**
     * msName must be non-null, since its length is read. This call neither invalidates nor
     * requests layout, so the new minimum takes effect at the next measure pass.
     */
    public void setName(String sName) {
        msName = sName;

        Rect bounds = new Rect();

        mTextPaint.getTextBounds(msName, 0, msName.length(), bounds );
        // Height of the whole string's bounds times the line count, plus 15 dp; bounds height 30
        // px with two newlines gives 90 px plus 15 dp.
        miMinHeight = bounds.height() * (countOccurrences(msName, '\n') + 1) + (int)(15 * mdensity);
    }

    public void setMagazineMap(boolean[] mbMap) {
        mbMagazineMap = mbMap;

        // Redraws with the new flags; the array is kept as given, so later writes to it show at
        // the next draw.
        invalidate();
    }

    public void displayName(boolean bDisplayName) {
        mbDisplayName = bDisplayName;
    }

    /**
     * Also resets the text color, overriding the theme color set in init: bold white for headers,
     * plain black for items.
     */
    public void setIsHeader(boolean bIsHeader) {
        mbIsHeader = bIsHeader;

        if(mbIsHeader)
        {
            mTextPaint.setFakeBoldText(true);
            mTextPaint.setColor(Color.WHITE);
        }
        else
        {
            mTextPaint.setFakeBoldText(false);
            mTextPaint.setColor(Color.BLACK);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width comes from the parent's spec; the height spec is ignored and replaced below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = miMinHeight;
        if(mbIsHeader) {
            // Headers are at least 40 dp tall, items at least 50 dp, or miMinHeight if larger.
            height = Math.max(height, (int)(40 * mdensity));
        }
        else {
            height = Math.max(height, (int)(50 * mdensity));
        }

        setMeasuredDimension(width, height);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mbIsHeader) {
            drawHeader(canvas);
        }
        else {
            drawItem(canvas);
        }
    }

    /**
     * Column geometry here must match drawHeader, so item X marks line up under the header's month
     * labels.
     */
    private void drawItem(Canvas canvas) {
        int memberCount = 0;
        Rect clipBounds = new Rect();
        getDrawingRect(clipBounds);

        canvas.drawColor(0x00FFFFFF);

        if(mbDisplayName) {
            if(msName != null) {
                canvas.save();

                // Limits the name to the left half, inset by 2 dp, so long names cannot run into
                // the columns.
                canvas.clipRect(new Rect(    clipBounds.left + (int)(2 * mdensity), clipBounds.top + (int)(2 * mdensity),
                                    (clipBounds.width() / 2) - (int)(2 * mdensity), clipBounds.bottom - (int)(2 * mdensity)));
                canvas.translate( 4 * mdensity, 0);

                mTextPaint.setTextAlign(Paint.Align.LEFT);
                // drawString starts at y 0 and moves down one line height before drawing each
                // line, so the first line's baseline sits inside the clip.
                drawString(canvas, mTextPaint, msName, 0, 0);

                canvas.restore();
            }

        }

        float fBlockWidth;
        float currentX;
        if(mbDisplayName) {
            // Columns fill the right half when the name is shown; for a 600 px width, currentX
            // starts at 300 and each of the six blocks is 50 px.
            currentX = clipBounds.width() / 2;
            fBlockWidth = currentX / 6;
        }
        else {
            currentX = clipBounds.left;
            fBlockWidth = clipBounds.width() / 6;
        }
        int count = 6;

        // One layout for "X", laid out once at block width and reused for every marked column.
        StaticLayout sl = new StaticLayout("X", mTextPaint, (int)fBlockWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        Rect sldimensions = new Rect();
        mTextPaint.getTextBounds("X",0, 1, sldimensions);

        // Stops after six columns, at the right edge, or when the map runs out, so a short map
        // leaves trailing columns without lines.
        while(currentX < clipBounds.right && count > 0 && mbMagazineMap != null && memberCount < mbMagazineMap.length) {
            canvas.drawLine((int)currentX, clipBounds.top, (int)currentX, clipBounds.bottom, mGridPaint);

            // The index advances for every column drawn, whether marked or not, so map entry n
            // always belongs to column n.
            if(mbMagazineMap[memberCount++]) {
                canvas.save();
                mTextPaint.setTextAlign(Paint.Align.CENTER);

                // Moves to the column's centre and up by the "X" height from mid-row, which puts
                // the mark near vertical centre.
                canvas.translate(currentX + fBlockWidth / 2, (clipBounds.height() / 2) - sldimensions.height());

                sl.draw(canvas);
                canvas.restore();
            }
            currentX += fBlockWidth;
            count--;
        }
        // Border around the whole row in the theme color, drawn last so it sits above the grid
        // lines.
        canvas.drawRect(clipBounds, mBackgroundPaint);
    }

    private void drawHeader(Canvas canvas) {
        Rect clipBounds = new Rect();
        getDrawingRect(clipBounds);
        // Opaque grey background, unlike item rows, which stay transparent.
        canvas.drawColor(0xFF878B91);

        if(mbDisplayName) {
            if(msName != null) {
                mTextPaint.setTextSize(20 * mScale);
                Rect bounds = new Rect();

                mTextPaint.getTextBounds("X", 0, 1, bounds );

                canvas.save();
                canvas.clipRect(new Rect(clipBounds.left + (int)(2 * mdensity), clipBounds.top + (int)(2 * mdensity),
                        (clipBounds.width() / 2) - (int)(2 * mdensity), clipBounds.bottom - (int)(2 * mdensity)));
                // Centres one 20 sp line vertically, less 2 dp; extra lines of a multi-line name
                // extend below.
                canvas.translate( 4 * mdensity, ( clipBounds.height() - (bounds.height() + (int)(2 * mdensity))) / 2 );

                mTextPaint.setTextAlign(Paint.Align.LEFT);

                // Wrapped at half the width, the same width the clip allows minus its insets.
                StaticLayout sl = new StaticLayout(msName, mTextPaint, (clipBounds.width() / 2), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

                sl.draw(canvas);

                canvas.restore();
            }

        }

        float fBlockWidth;
        float currentX;
        if(mbDisplayName) {
            currentX = clipBounds.width() / 2;
            fBlockWidth = currentX / 6;
        }
        else {
            currentX = clipBounds.left;
            fBlockWidth = clipBounds.width() / 6;
        }
        int count = 6;

        mTextPaint.setTextSize(10 * mScale);

        Rect bounds = new Rect();
        mTextPaint.getTextBounds("X", 0, 1, bounds );

        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Starts from the current date; the six labels run backwards four steps from it and then
        // forwards.
        Calendar cMonth = Calendar.getInstance();

        // Day 1 keeps the later set and add calls on Calendar.MONTH from spilling into the next
        // month, as the 31st would when moved to a shorter month.
        cMonth.set(Calendar.DATE, 1);

        // from 2018 on, months are shown in pairs starting at an even month
        if(cMonth.get(Calendar.YEAR) >= 2018) {
            int month = cMonth.get(Calendar.MONTH);
            // Rounds down to the even month of the pair, so June (5) becomes May (4).
            cMonth.set(Calendar.MONTH, month - (month % 2));
        }

        // step back four columns to the first displayed month
        for(int i = 0; i < 4; i++) {
            // One-month steps are used until March of the threshold year, two-month steps after
            // it. In a year well past the threshold, May steps back to March, January, November
            // and September of the prior year.
            if(cMonth.get(Calendar.YEAR) <= 2018 && !(cMonth.get(Calendar.YEAR) == 2018 && cMonth.get(Calendar.MONTH) >= 2)) {
                cMonth.add(Calendar.MONTH, -1);
            }
            else {
                cMonth.add(Calendar.MONTH, -2);
            }
        }


        // Continuing the example, the six columns read September, November, January, March, May
        // and July, with the current pair in the fifth column.
        while(currentX < clipBounds.right && count > 0) {
            canvas.drawLine((int)currentX, clipBounds.top, (int)currentX, clipBounds.bottom, mGridPaint);
            if(mbDisplayName) {
                canvas.drawText(getMonthText(cMonth), currentX + fBlockWidth / 2, clipBounds.height() / 2 + bounds.height() / 2, mTextPaint);
            }
            else {
                canvas.drawText(getMonthText(cMonth), currentX + fBlockWidth / 2, clipBounds.height() / 2 +bounds.height() / 2, mTextPaint);
            }
            // Advances by the same unit as the step back, so the spacing of labels matches how far
            // back the loop went.
            if(cMonth.get(Calendar.YEAR) >= 2018){
                cMonth.add(Calendar.MONTH, 2);
            }
            else {
                cMonth.add(Calendar.MONTH, 1);
            }
            currentX += fBlockWidth;
            count--;
        }
        canvas.drawRect(clipBounds, mBackgroundPaint);
    }

    /**
     * Before the threshold year this returns a single month, medium length when the name takes
     * half the row and full length when the labels have the whole width.
     */
    private String getMonthText(Calendar month) {
        if(month.get(Calendar.YEAR) <= 2017) {
            if(mbDisplayName) {
                return msMonths[month.get(Calendar.MONTH)];
            }
            else {
                return msMonthsFull[month.get(Calendar.MONTH)];
            }
        }
        else {
            // From the threshold year on, both months of a pair give the same label; March (2) and
            // April (3) both give the medium names of March and April with the " g 1" suffix.
            switch(month.get(Calendar.MONTH)) {
                case 0:
                case 1:
                    return msMonths[0] + "/" + msMonths[1] + " wp 1";
                case 2:
                case 3:
                    return msMonths[2] + "/" + msMonths[3] + " g 1";
                case 4:
                case 5:
                    return msMonths[4] + "/" + msMonths[5] + " wp 2";
                case 6:
                case 7:
                    return msMonths[6] + "/" + msMonths[7] + " g 2";
                case 8:
                case 9:
                    return msMonths[8] + "/" + msMonths[9] + " wp 3";
                case 10:
                case 11:
                    return msMonths[10] + "/" + msMonths[11] + " g 3";
            }
        }
        return "";
    }

    /**
     * Splits on newlines, as Canvas.drawText does not break lines; x and y are the top-left start
     * point, not a baseline.
     */
    void drawString(Canvas c, Paint paint, String drawString, int x, int y) {
        String[] strings = drawString.split("\n");
        int iHeight = 0;
        for (int j = 0; j < strings.length; j++) {

            String s = strings[j];
        paint.getTextBounds(s, 0, s.length(), bounds);
        // Each line moves down by its own bounds height plus 5 dp, so lines with descenders or
        // tall glyphs get different spacing.
        iHeight += (bounds.height() + (5 * mdensity));

            c.drawText(strings[j], x, y + iHeight, paint);
        }
    }

}
