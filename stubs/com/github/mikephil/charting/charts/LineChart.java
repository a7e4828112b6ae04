// Stand-in for MPAndroidChart's LineChart (2.x API): draws the data sets of a LineData on its
// Canvas - grid, axes with labels, filled lines with circles, legend and description - animates
// them in along x, and supports tap-to-highlight with a MarkerView, dragging and zooming.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class LineChart extends View {

    private static final String NO_DATA_TEXT = "No chart data available.";
    private static final int GRID_BACKGROUND = Color.rgb(240, 240, 240);
    private static final int GRID_LINE = Color.rgb(200, 200, 200);

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();

    private LineData data;
    private String description = "Description";
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean pinchZoom = false;
    private boolean highlightEnabled = true;
    private MarkerView markerView;
    private Highlight highlighted;

    /** Share of the x range drawn, 0..1, driven by animateX. */
    private float phaseX = 1f;
    private ValueAnimator animator;

    /** Zoom (>= 1) and pan (pixels) of the content. */
    private float zoomX = 1f;
    private float zoomY = 1f;
    private float transX = 0f;
    private float transY = 0f;

    private final RectF content = new RectF();
    private float axisMin;
    private float axisMax;
    private float labelStep;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public LineChart(Context context) {
        super(context);
        init(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(0.75f));
        axisRight.setEnabled(true);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (highlightEnabled) {
                    Highlight h = getHighlightByTouchPoint(e.getX(), e.getY());
                    highlighted = (h == null || h.equalTo(highlighted)) ? null : h;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scaleEnabled) {
                    // A double tap zooms y by 1.4 only when pinch zoom is set, and zooms x alone
                    // otherwise, whereas the library's double-tap zoom scales both axes by 1.4
                    // whatever the pinch zoom setting.
                    zoom(1.4f, pinchZoom ? 1.4f : 1f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragEnabled && (zoomX > 1f || zoomY > 1f)) {
                    transX -= distanceX;
                    transY -= distanceY;
                    clampViewport();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    invalidate();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                float factor = detector.getScaleFactor();
                float fx = factor;
                float fy = factor;
                if (!pinchZoom) {
                    // Without pinch zoom each axis follows the finger spread along it.
                    float prevX = detector.getPreviousSpanX();
                    float prevY = detector.getPreviousSpanY();
                    fx = prevX > 0 ? detector.getCurrentSpanX() / prevX : 1f;
                    fy = prevY > 0 ? detector.getCurrentSpanY() / prevY : 1f;
                }
                zoom(fx, fy, detector.getFocusX(), detector.getFocusY());
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    // ---- configuration --------------------------------------------------------------------------

    public void setData(LineData data) {
        this.data = data;
        this.highlighted = null;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data, so the chart draws its no-data text. */
    public void clear() {
        setData(null);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Text drawn at the bottom right; empty for none. */
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    /** Zooms both axes together when set; otherwise each axis zooms on its own. */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /** Allows tapping a value to select it; turning it off clears the selection. */
    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
        if (!enabled) {
            highlighted = null;
        }
        invalidate();
    }

    /** View drawn at the selected value. */
    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    /** Draws the data growing from left to right over the given milliseconds. */
    public void animateX(int durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(0, durationMillis));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        phaseX = 0f;
        animator.start();
    }

    // ---- touch ----------------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= gestureDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    private void zoom(float fx, float fy, float focusX, float focusY) {
        float newZoomX = Math.max(1f, Math.min(20f, zoomX * fx));
        float newZoomY = Math.max(1f, Math.min(20f, zoomY * fy));
        // Keep the point under the focus where it is.
        float relX = focusX - content.left - transX;
        float relY = content.bottom + transY - focusY;
        transX = focusX - content.left - relX * (newZoomX / zoomX);
        transY = focusY - content.bottom + relY * (newZoomY / zoomY);
        zoomX = newZoomX;
        zoomY = newZoomY;
        clampViewport();
        invalidate();
    }

    private void clampViewport() {
        float w = content.width();
        float h = content.height();
        transX = Math.min(0f, Math.max(w - w * zoomX, transX));
        transY = Math.max(0f, Math.min(h * zoomY - h, transY));
    }

    /** The value nearest to the touch point, or null when there is none. */
    private Highlight getHighlightByTouchPoint(float x, float y) {
        if (data == null || data.getXValCount() == 0 || !content.contains(x, y)) {
            return null;
        }
        int xIndex = Math.round(xIndexForPixel(x));
        Highlight best = null;
        float bestDistance = Float.MAX_VALUE;
        List<LineDataSet> sets = data.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            Entry e = sets.get(i).getEntryForXIndex(xIndex);
            if (e == null) {
                continue;
            }
            float distance = Math.abs(yPixel(e.getVal()) - y);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = new Highlight(xIndex, i);
            }
        }
        return best;
    }

    // ---- value <-> pixel ------------------------------------------------------------------------

    private float xPixel(float xIndex) {
        int count = data.getXValCount();
        float norm = count <= 1 ? 0.5f : xIndex / (count - 1);
        return content.left + transX + norm * content.width() * zoomX;
    }

    private float xIndexForPixel(float px) {
        int count = data.getXValCount();
        if (count <= 1) {
            return 0;
        }
        float norm = (px - content.left - transX) / (content.width() * zoomX);
        return Math.max(0, Math.min(count - 1, norm * (count - 1)));
    }

    private float yPixel(float value) {
        float norm = (value - axisMin) / (axisMax - axisMin);
        return content.bottom + transY - norm * content.height() * zoomY;
    }

    /** Sets axisMin, axisMax and labelStep from the data, rounded to readable steps. */
    private void computeAxisRange() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        // Every visible data set counts towards one shared range, and the start-at-zero setting is
        // read from one axis only; the library instead gives the left and the right axis each its
        // own range, from the data sets bound to it by their axis dependency.
        for (LineDataSet set : data.getDataSets()) {
            if (!set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            min = Math.min(min, set.getYMin());
            max = Math.max(max, set.getYMax());
        }
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        YAxis axis = axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
        if (axis.isStartAtZeroEnabled()) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max - min < 1e-6f) {
            max = min + 1f;
        }
        // The range is split into about five steps and widened to whole steps, whereas the
        // library's y axis uses its label count (six by default) and adds space above and below
        // the data of ten percent of the range each, by default.
        float raw = (max - min) / 5f;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double residual = raw / magnitude;
        double step;
        if (residual > 5) {
            step = 10 * magnitude;
        } else if (residual > 2) {
            step = 5 * magnitude;
        } else if (residual > 1) {
            step = 2 * magnitude;
        } else {
            step = magnitude;
        }
        labelStep = (float) step;
        axisMin = (float) (Math.floor(min / step) * step);
        axisMax = (float) (Math.ceil(max / step) * step);
        if (axisMax <= max) {
            axisMax += labelStep * 0.1f;
        }
    }

    private int labelDigits() {
        return labelStep >= 1f ? 0 : (int) Math.ceil(-Math.log10(labelStep));
    }

    // ---- drawing --------------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextSize(dp(xAxis.getTextSize()));

        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        computeAxisRange();
        calculateOffsets();
        clampViewport();

        if (drawGridBackground) {
            fillPaint.setColor(GRID_BACKGROUND);
            fillPaint.setAlpha(255);
            canvas.drawRect(content, fillPaint);
        }
        drawGridAndAxes(canvas);

        int save = canvas.save();
        canvas.clipRect(content);
        List<LineDataSet> sets = data.getDataSets();
        for (LineDataSet set : sets) {
            if (set.isVisible() && set.getEntryCount() > 0) {
                drawDataSet(canvas, set);
            }
        }
        drawHighlight(canvas);
        canvas.restoreToCount(save);

        drawAxisLabels(canvas);
        drawLegend(canvas);
        drawDescription(canvas);
        drawMarker(canvas);
    }

    /** Leaves room around the content for axis labels, the legend and the description. */
    private void calculateOffsets() {
        float textHeight = textPaint.getFontSpacing();
        float left = dp(10);
        float right = dp(10);
        int digits = labelDigits();
        float labelWidth = Math.max(textPaint.measureText(Utils.formatNumber(axisMax, digits, true)),
                textPaint.measureText(Utils.formatNumber(axisMin, digits, true)));
        if (axisLeft.isEnabled()) {
            left = labelWidth + dp(12);
        }
        if (axisRight.isEnabled()) {
            right = labelWidth + dp(12);
        }
        float bottom = dp(6);
        if (xAxis.isEnabled()) {
            bottom += textHeight + dp(4);
        }
        if (legend.isEnabled() && data.getDataSetCount() > 0) {
            bottom += textHeight * legendRows() + dp(6);
        }
        content.set(left, dp(12), Math.max(left + 1, getWidth() - right), Math.max(dp(12) + 1, getHeight() - bottom));
    }

    private void drawGridAndAxes(Canvas canvas) {
        gridPaint.setColor(GRID_LINE);
        gridPaint.setStrokeWidth(dp(0.75f));
        int save = canvas.save();
        canvas.clipRect(content);
        if (axisLeft.isDrawGridLinesEnabled()) {
            for (float v = axisMin; v <= axisMax + labelStep * 0.01f; v += labelStep) {
                float y = yPixel(v);
                canvas.drawLine(content.left, y, content.right, y, gridPaint);
            }
        }
        if (xAxis.isDrawGridLinesEnabled()) {
            int skip = xLabelSkip();
            for (int i = 0; i < data.getXValCount(); i += skip) {
                float x = xPixel(i);
                canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
            }
        }
        canvas.restoreToCount(save);

        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(dp(1f));
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, gridPaint);
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, gridPaint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, gridPaint);
        }
    }

    /** Every how many x labels one is drawn so they do not overlap. */
    private int xLabelSkip() {
        float widest = 1f;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, textPaint.measureText(label == null ? "" : label));
        }
        int count = data.getXValCount();
        if (count <= 1) {
            return 1;
        }
        float space = content.width() * zoomX / (count - 1);
        return Math.max(1, (int) Math.ceil((widest + dp(4)) / space));
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        List<Entry> entries = set.getYVals();
        int shown = Math.max(1, (int) Math.ceil(entries.size() * phaseX));
        shown = Math.min(shown, entries.size());

        path.reset();
        // Points are always joined by straight segments; the data set's cubic setting, which the
        // library honours, is not read here.
        for (int i = 0; i < shown; i++) {
            Entry e = entries.get(i);
            float x = xPixel(e.getXIndex());
            float y = yPixel(e.getVal());
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled() && shown > 1) {
            Path fill = new Path(path);
            float base = yPixel(Math.max(axisMin, Math.min(axisMax, 0f)));
            fill.lineTo(xPixel(entries.get(shown - 1).getXIndex()), base);
            fill.lineTo(xPixel(entries.get(0).getXIndex()), base);
            fill.close();
            fillPaint.setColor(set.getFillColor());
            fillPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, fillPaint);
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(dp(set.getLineWidth()));
        canvas.drawPath(path, linePaint);

        if (set.isDrawCirclesEnabled()) {
            float radius = dp(set.getCircleSize());
            for (int i = 0; i < shown; i++) {
                Entry e = entries.get(i);
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal());
                // Circles take the line colour, whereas the library fills them with the data set's
                // own circle colour.
                fillPaint.setColor(set.getColor());
                fillPaint.setAlpha(255);
                canvas.drawCircle(x, y, radius, fillPaint);
                fillPaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, radius / 2f, fillPaint);
            }
        }

        if (set.isDrawValuesEnabled()) {
            // Values use the left axis text colour and always one decimal digit, whereas the
            // library uses each data set's value text colour and value formatter.
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < shown; i++) {
                Entry e = entries.get(i);
                canvas.drawText(Utils.formatNumber(e.getVal(), 1, true), xPixel(e.getXIndex()),
                        yPixel(e.getVal()) - dp(set.getCircleSize()) - dp(3), textPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        Entry e = highlightedEntry();
        if (e == null) {
            return;
        }
        float x = xPixel(e.getXIndex());
        float y = yPixel(e.getVal());
        gridPaint.setColor(Color.rgb(255, 187, 115));
        gridPaint.setStrokeWidth(dp(1f));
        canvas.drawLine(x, content.top, x, content.bottom, gridPaint);
        canvas.drawLine(content.left, y, content.right, y, gridPaint);
    }

    private Entry highlightedEntry() {
        if (highlighted == null || !highlightEnabled || data == null
                || highlighted.getDataSetIndex() >= data.getDataSetCount()) {
            return null;
        }
        return data.getDataSets().get(highlighted.getDataSetIndex()).getEntryForXIndex(highlighted.getXIndex());
    }

    private void drawMarker(Canvas canvas) {
        Entry e = highlightedEntry();
        if (e == null || markerView == null) {
            return;
        }
        float x = xPixel(e.getXIndex());
        float y = yPixel(e.getVal());
        if (!content.contains(x, y)) {
            return;
        }
        markerView.refreshContent(e, highlighted);
        markerView.draw(canvas, x, y);
    }

    private void drawAxisLabels(Canvas canvas) {
        float textHeight = textPaint.getFontSpacing();
        int digits = labelDigits();
        for (int side = 0; side < 2; side++) {
            YAxis axis = side == 0 ? axisLeft : axisRight;
            if (!axis.isEnabled()) {
                continue;
            }
            textPaint.setColor(axis.getTextColor());
            textPaint.setTextAlign(side == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float x = side == 0 ? content.left - dp(6) : content.right + dp(6);
            for (float v = axisMin; v <= axisMax + labelStep * 0.01f; v += labelStep) {
                float y = yPixel(v);
                if (y < content.top - 1 || y > content.bottom + 1) {
                    continue;
                }
                canvas.drawText(Utils.formatNumber(v, digits, true), x, y + textHeight / 3f, textPaint);
            }
        }

        if (xAxis.isEnabled()) {
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The x labels always go below the content and the axis position setting is not read,
            // while the library's default x position is the top.
            float y = content.bottom + dp(4) + textHeight * 0.8f;
            int skip = xLabelSkip();
            List<String> labels = data.getXVals();
            for (int i = 0; i < labels.size(); i += skip) {
                float x = xPixel(i);
                if (x < content.left - 1 || x > content.right + 1) {
                    continue;
                }
                canvas.drawText(labels.get(i) == null ? "" : labels.get(i), x, y, textPaint);
            }
        }
    }

    /** Width of one legend item: form, gap, label and spacing to the next item. */
    private float legendItemWidth(LineDataSet set) {
        String label = set.getLabel() == null ? "" : set.getLabel();
        return dp(8) + dp(5) + textPaint.measureText(label) + dp(12);
    }

    private int legendRows() {
        float width = getWidth() - dp(20);
        float x = 0;
        int rows = 1;
        for (LineDataSet set : data.getDataSets()) {
            float w = legendItemWidth(set);
            if (x > 0 && x + w > width) {
                rows++;
                x = 0;
            }
            x += w;
        }
        return rows;
    }

    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled() || data.getDataSetCount() == 0) {
            return;
        }
        float textHeight = textPaint.getFontSpacing();
        float formSize = dp(8);
        float maxX = getWidth() - dp(10);
        float x = dp(10);
        // The legend position setting is not read: items always go below the x labels, starting at
        // the left, which matches only the library's default position.
        float y = content.bottom + dp(6) + (xAxis.isEnabled() ? textHeight + dp(4) : 0) + textHeight * 0.8f;
        textPaint.setColor(legend.getTextColor());
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (LineDataSet set : data.getDataSets()) {
            float w = legendItemWidth(set);
            if (x > dp(10) && x + w > maxX) {
                x = dp(10);
                y += textHeight;
            }
            float cy = y - textHeight / 3f;
            fillPaint.setColor(set.getColor());
            fillPaint.setAlpha(255);
            switch (legend.getForm()) {
                case CIRCLE:
                    canvas.drawCircle(x + formSize / 2f, cy, formSize / 2f, fillPaint);
                    break;
                case LINE:
                    linePaint.setColor(set.getColor());
                    linePaint.setStrokeWidth(dp(2));
                    canvas.drawLine(x, cy, x + formSize, cy, linePaint);
                    break;
                default:
                    canvas.drawRect(x, cy - formSize / 2f, x + formSize, cy + formSize / 2f, fillPaint);
                    break;
            }
            canvas.drawText(set.getLabel() == null ? "" : set.getLabel(), x + formSize + dp(5), y, textPaint);
            x += w;
        }
    }

    private void drawDescription(Canvas canvas) {
        if (description.length() == 0) {
            return;
        }
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description, getWidth() - dp(10), getHeight() - dp(6), textPaint);
    }
}
