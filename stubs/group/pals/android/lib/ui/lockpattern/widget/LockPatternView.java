// Stand-in for the group.pals lock pattern library's LockPatternView: a 3x3 grid of dots the user
// connects with one stroke. The finished stroke goes to an OnPatternListener as the list of cell
// ids (row * 3 + column, 0..8); the view can show the stroke as correct or wrong.
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {

    /**
     * This stub has only two modes, while the library's DisplayMode also has Animate, which plays
     * the stroke back.
     */
    public enum DisplayMode {
        /** The stroke being drawn or accepted. */
        CORRECT,
        /** A rejected stroke. */
        WRONG
    }

    /**
     * The library's listener reports cells as LockPatternView.Cell objects and also has
     * onPatternCellAdded. This stub passes plain cell ids and has no per-cell callback.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        /** The finger was lifted; the cell ids in the order they were connected. */
        void onPatternDetected(List<Integer> pattern);
    }

    private static final int SIZE = 3;
    private static final int COLOR_DOT = 0xFF9E9E9E;
    private static final int COLOR_WRONG = 0xFFF44336;

    private final List<Integer> pattern = new ArrayList<Integer>();
    private final boolean[] selected = new boolean[SIZE * SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.CORRECT;
    private boolean inputEnabled = true;
    private boolean inProgress = false;
    private float fingerX;
    private float fingerY;
    private int correctColor;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        correctColor = 0xFF009688;
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        try {
            correctColor = a.getColor(0, correctColor);
        } finally {
            a.recycle();
        }
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
        invalidate();
    }

    /** Disabled, the view ignores touches but keeps showing its stroke. */
    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
    }

    public void clearPattern() {
        pattern.clear();
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }
        displayMode = DisplayMode.CORRECT;
        inProgress = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (280 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellSize() * (row + 0.5f);
    }

    /** The cell whose dot is under the point, or -1. */
    private int hitCell(float x, float y) {
        float cell = cellSize();
        float radius = cell * 0.35f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return row * SIZE + column;
                }
            }
        }
        return -1;
    }

    /** Adds the cell, first adding an unselected cell that lies exactly between it and the last. */
    private void addCell(int cell) {
        if (cell < 0 || selected[cell]) {
            return;
        }
        if (!pattern.isEmpty()) {
            int last = pattern.get(pattern.size() - 1);
            int rowSum = last / SIZE + cell / SIZE;
            int columnSum = last % SIZE + cell % SIZE;
            if (rowSum % 2 == 0 && columnSum % 2 == 0) {
                int middle = (rowSum / 2) * SIZE + columnSum / 2;
                if (middle != last && middle != cell && !selected[middle]) {
                    selected[middle] = true;
                    pattern.add(middle);
                }
            }
        }
        selected[cell] = true;
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                inProgress = true;
                fingerX = x;
                fingerY = y;
                addCell(hitCell(x, y));
                // onPatternStart is called on every touch-down, even when no dot is hit. The
                // library's view calls onPatternStart only when the touch lands on a dot, and
                // otherwise calls onPatternCleared.
                if (listener != null) {
                    listener.onPatternStart();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCell(hitCell(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addCell(hitCell(x, y));
                fingerX = x;
                fingerY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                addCell(hitCell(x, y));
                inProgress = false;
                invalidate();
                if (!pattern.isEmpty() && listener != null) {
                    listener.onPatternDetected(new ArrayList<Integer>(pattern));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        float density = getResources().getDisplayMetrics().density;
        int strokeColor = displayMode == DisplayMode.WRONG ? COLOR_WRONG : correctColor;

        if (!pattern.isEmpty()) {
            path.reset();
            for (int i = 0; i < pattern.size(); i++) {
                int id = pattern.get(i);
                float cx = centerX(id % SIZE);
                float cy = centerY(id / SIZE);
                if (i == 0) {
                    path.moveTo(cx, cy);
                } else {
                    path.lineTo(cx, cy);
                }
            }
            if (inProgress) {
                path.lineTo(fingerX, fingerY);
            }
            pathPaint.setColor(strokeColor);
            pathPaint.setAlpha(160);
            canvas.drawPath(path, pathPaint);
        }

        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float cx = centerX(column);
                float cy = centerY(row);
                if (selected[row * SIZE + column]) {
                    dotPaint.setColor(strokeColor);
                    dotPaint.setAlpha(60);
                    canvas.drawCircle(cx, cy, cell * 0.3f, dotPaint);
                    dotPaint.setAlpha(255);
                    canvas.drawCircle(cx, cy, 8 * density, dotPaint);
                } else {
                    dotPaint.setColor(COLOR_DOT);
                    canvas.drawCircle(cx, cy, 6 * density, dotPaint);
                }
            }
        }
    }
}
