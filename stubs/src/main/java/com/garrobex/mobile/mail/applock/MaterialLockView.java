// Stand-in for the MaterialLockView pattern lock view (amnix), which no registry serves; the code
// names it in this package. A small working replacement: a 3 x 3 grid of dots; dragging across
// them draws a pattern, and lifting the finger reports the cells and the pattern as the digits of
// the cells in order, numbered 1 to 9 row by row ("123" for the top row).
package com.garrobex.mobile.mail.applock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialLockView extends View {

    public enum DisplayMode { Correct, Wrong }

    public static class Cell {

        public final int row;
        public final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    public static class OnPatternListener {

        public void onPatternDetected(List<Cell> pattern, String SimplePattern) {}
    }

    private final List<Cell> pattern = new ArrayList<Cell>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;

    public MaterialLockView(Context context) {
        super(context);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                // falls through: the first touch may already be on a dot
            case MotionEvent.ACTION_MOVE:
                Cell cell = cellAt(event.getX(), event.getY());
                if (cell != null && !contains(cell)) {
                    pattern.add(cell);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!pattern.isEmpty() && listener != null) {
                    StringBuilder simplePattern = new StringBuilder();
                    for (Cell c : pattern) {
                        simplePattern.append(c.row * 3 + c.column + 1);
                    }
                    listener.onPatternDetected(new ArrayList<Cell>(pattern), simplePattern.toString());
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 18f;
        int active = displayMode == DisplayMode.Wrong ? Color.RED : Color.rgb(0x21, 0x96, 0xF3);
        paint.setStrokeWidth(radius / 2);
        paint.setColor(active);
        for (int i = 1; i < pattern.size(); i++) {
            canvas.drawLine(centerX(pattern.get(i - 1)), centerY(pattern.get(i - 1)),
                    centerX(pattern.get(i)), centerY(pattern.get(i)), paint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                Cell cell = new Cell(row, column);
                paint.setColor(contains(cell) ? active : Color.GRAY);
                canvas.drawCircle(centerX(cell), centerY(cell), radius, paint);
            }
        }
    }

    private float centerX(Cell cell) {
        return getWidth() * (cell.column * 2 + 1) / 6f;
    }

    private float centerY(Cell cell) {
        return getHeight() * (cell.row * 2 + 1) / 6f;
    }

    /** The cell whose dot is under the point, within a third of a cell's width; else null. */
    private Cell cellAt(float x, float y) {
        int column = (int) (x * 3 / Math.max(1, getWidth()));
        int row = (int) (y * 3 / Math.max(1, getHeight()));
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        Cell cell = new Cell(row, column);
        float reach = Math.min(getWidth(), getHeight()) / 9f;
        return Math.hypot(x - centerX(cell), y - centerY(cell)) <= reach ? cell : null;
    }

    private boolean contains(Cell cell) {
        for (Cell c : pattern) {
            if (c.row == cell.row && c.column == cell.column) {
                return true;
            }
        }
        return false;
    }
}
