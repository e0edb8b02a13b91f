/*
 * Collects an unlock pattern from touch. cellAt turns each touch point into a grid cell, addHit
 * decides whether that cell (and any cell jumped over) joins the pattern, and addCell records it
 * in both mPattern and mPatternDrawLookup and reports it to the listener. onDraw reads the same
 * state to paint the line, dots and direction arrows in the colour of the display mode. A new
 * touch clears the old pattern. The caller judges a finished pattern from onPatternDetected, then
 * shows the verdict with setDisplayMode or wipes it with clearPattern. initTheme can replace the
 * colours, sizes and images at any time.
 */
package incredible.apps.applock.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import incredible.apps.applock.theme.IThemeKeysConsts;
import incredible.apps.applock.theme.LockThemeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A 3x3 grid of dots on which an unlock pattern is drawn with a finger. The cells are laid out over
 * the whole width and height of the view; the dots are circles (or theme bitmaps) and the pattern
 * is a line joining their centres.
 */
public class BaseLockPatternView extends View {

    private static final int SIZE = 3;
    // a touch counts for a cell within this part of the cell's smaller side from its centre
    private static final float HIT_FACTOR = 0.35f;
    private static final int DEFAULT_VIEW_SIZE_DP = 280;
    private static final int DEFAULT_DOT_SIZE_DP = 12;
    private static final int DEFAULT_DOT_SIZE_ACTIVATED_DP = 24;
    private static final int DEFAULT_DRAW_SIZE_DP = 6;

    /**
     * The cells in touch order; there are at most nine, since no cell can be taken twice.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(SIZE * SIZE);
    /**
     * Holds the same cells as mPattern, indexed by [row][column], so addHit can check for a repeat
     * without scanning the list and onDraw can tell which dots are active; both must always be
     * changed together.
     */
    private final boolean[][] mPatternDrawLookup = new boolean[SIZE][SIZE];
    private OnPatternListener mOnPatternListener;
    private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mInStealthMode = false;
    private boolean mEnableHapticFeedback = true;
    private boolean mPatternInProgress = false;
    /**
     * The last touch position, used only while a pattern is in progress to draw the line from the
     * last cell to the finger; it is -1 until the first touch.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCurrentPath = new Path();

    private int mNormalColor = 0xFFFFFFFF;
    private int mDrawColor = 0xFFFFF857;
    private int mCorrectColor = 0xFF009688;
    private int mWrongColor = 0xFFF4511E;
    private float mDotSize;
    private float mDotSizeActivated;
    private float mDrawSize;
    /**
     * Theme images. A null dot image makes onDraw paint a plain circle, and a null arrow image
     * leaves the arrows out.
     */
    private Bitmap mBitmapNormal;
    private Bitmap mBitmapTouch;
    private Bitmap mBitmapCorrect;
    private Bitmap mBitmapWrong;
    private Bitmap mBitmapArrowGreen;
    private Bitmap mBitmapArrowRed;

    public BaseLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mDotSize = dp(DEFAULT_DOT_SIZE_DP);
        mDotSizeActivated = dp(DEFAULT_DOT_SIZE_ACTIVATED_DP);
        mDrawSize = dp(DEFAULT_DRAW_SIZE_DP);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Applies the pattern part of a lock theme: colours, sizes (dp) and image file names; a key
     * that is absent keeps the plain default.
     */
    public void initTheme(JSONObject jsonObject) {
        LockThemeUtils utils = LockThemeUtils.getInstance();
        mNormalColor = utils.getColorInt(jsonObject, IThemeKeysConsts.KEY_PATTERN_NORMAL_COLOR, mNormalColor);
        mCorrectColor = utils.getColorInt(jsonObject, IThemeKeysConsts.KEY_PATTERN_CORRECT_COLOR, mCorrectColor);
        mWrongColor = utils.getColorInt(jsonObject, IThemeKeysConsts.KEY_PATTERN_WRONG_COLOR, mWrongColor);
        mDrawColor = utils.getColorInt(jsonObject, IThemeKeysConsts.KEY_PATTERN_DRAW_COLOR, mDrawColor);
        // A size whose key is absent from the theme goes back to its default rather than keeping
        // an earlier theme's value.
        mDotSize = dp(jsonObject.optInt(IThemeKeysConsts.KEY_PATTERN_DOT_SIZE, DEFAULT_DOT_SIZE_DP));
        mDotSizeActivated = dp(jsonObject.optInt(IThemeKeysConsts.KEY_PATTERN_DOT_SIZE_ACTIVATED, DEFAULT_DOT_SIZE_ACTIVATED_DP));
        mDrawSize = dp(jsonObject.optInt(IThemeKeysConsts.KEY_PATTERN_DRAW_SIZE, DEFAULT_DRAW_SIZE_DP));
        mBitmapNormal = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_NORMAL, null));
        mBitmapTouch = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_TOUCH, null));
        mBitmapCorrect = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_CORRECT, null));
        mBitmapWrong = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_WRONG, null));
        mBitmapArrowGreen = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_ARROW_GREEN, null));
        mBitmapArrowRed = utils.getBitmapFor(jsonObject.optString(IThemeKeysConsts.KEY_PATTERN_BITMAP_ARROW_RED, null));
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mPatternDisplayMode = displayMode;
        invalidate();
    }

    public void setInputEnabled(boolean inputEnabled) {
        mInputEnabled = inputEnabled;
    }

    /**
     * In stealth mode the drawn path and the touched dots are not shown (a wrong pattern still is).
     */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    public void clearPattern() {
        // resetPattern also sets the display mode back to Correct, and invalidate then repaints
        // the empty grid.
        resetPattern();
        invalidate();
    }

    private void resetPattern() {
        mPattern.clear();
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                mPatternDrawLookup[row][column] = false;
            }
        }
        mPatternInProgress = false;
        mPatternDisplayMode = DisplayMode.Correct;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dp(DEFAULT_VIEW_SIZE_DP);
        // The view is always square: the smaller of the two resolved sizes, with 280 dp as the
        // wish. At density 3 (840 px), an exact width of 1080 and a height of at most 1500 resolve
        // to 1080 and 840, so the view is 840 by 840.
        int size = Math.min(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from an empty pattern, so a previous result is wiped as
                // soon as the finger comes down.
                resetPattern();
                addHit(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Historical points batched in the move event are replayed in order, so a fast
                // swipe does not skip cells between two reported positions.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addHit(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap that touched no dot reports nothing.
                if (!mPattern.isEmpty()) {
                    // Cleared before the callback, so the next draw shows the finished pattern,
                    // without the line to the finger, in whatever mode the listener then sets.
                    mPatternInProgress = false;
                    if (mOnPatternListener != null) {
                        // The listener gets a copy, so later touches do not change the list it
                        // holds.
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel only matters once a cell has been taken; it then drops the pattern and
                // tells the listener.
                if (mPatternInProgress) {
                    resetPattern();
                    if (mOnPatternListener != null) {
                        mOnPatternListener.onPatternCleared();
                    }
                    invalidate();
                }
                return true;
        }
        return false;
    }

    private void addHit(float x, float y) {
        // The position is kept even when no cell is hit, so the line follows the finger between
        // dots.
        mInProgressX = x;
        mInProgressY = y;
        Cell cell = cellAt(x, y);
        // Touches outside every hit circle, and cells already in the pattern, add nothing; a
        // pattern never visits a cell twice.
        if (cell == null || mPatternDrawLookup[cell.row][cell.column]) {
            return;
        }
        if (mPattern.isEmpty()) {
            mPatternInProgress = true;
            // The first cell starts a new pattern and resets the mode, so any old Wrong colour is
            // gone.
            mPatternDisplayMode = DisplayMode.Correct;
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternStart();
            }
        } else {
            // a straight jump over a cell (e.g. from a corner to the opposite corner) takes it too
            Cell last = mPattern.get(mPattern.size() - 1);
            // When both differences are even, the two cells are two apart or level on each axis,
            // so their midpoint is a whole cell: (0,0) to (2,2) takes (1,1), and (0,0) to (0,2)
            // takes (0,1). Neighbours give an odd difference and add nothing in between. Negative
            // differences work too, since -2 % 2 is 0.
            if ((cell.row - last.row) % 2 == 0 && (cell.column - last.column) % 2 == 0) {
                Cell middle = Cell.of((cell.row + last.row) / 2, (cell.column + last.column) / 2);
                // A middle cell that is already used is not taken again; the line simply passes
                // over it.
                if (!mPatternDrawLookup[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        mPatternDrawLookup[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mEnableHapticFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
        }
    }

    private Cell cellAt(float x, float y) {
        // The cells split the full width and height into thirds; a view not yet laid out has zero
        // size and hits nothing.
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        if (x < 0 || y < 0 || cellWidth <= 0 || cellHeight <= 0) {
            return null;
        }
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (row >= SIZE || column >= SIZE) {
            return null;
        }
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        // The hit area is a circle inside the cell. For example, at a width of 900 px the cells
        // are 300 px wide, so x=450 falls in column 1 with its centre at 450 and a radius of 300 x
        // 0.35 = 105. On the row's centre line, x=560 (110 from the centre) misses while x=540
        // hits.
        float radius = Math.min(cellWidth, cellHeight) * HIT_FACTOR;
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private float centerX(int column) {
        return (column + 0.5f) * getWidth() / SIZE;
    }

    private float centerY(int row) {
        return (row + 0.5f) * getHeight() / SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean drawPath = !mInStealthMode || mPatternDisplayMode == DisplayMode.Wrong;
        // Wrong takes priority; otherwise the draw colour is used while the finger is down and the
        // correct colour once it is lifted.
        int color = mPatternDisplayMode == DisplayMode.Wrong ? mWrongColor
                : mPatternInProgress ? mDrawColor : mCorrectColor;

        if (drawPath && !mPattern.isEmpty()) {
            mCurrentPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                if (i == 0) {
                    mCurrentPath.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    mCurrentPath.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (mPatternInProgress) {
                // While the pattern is being drawn, the line runs on from the last cell to the
                // finger.
                mCurrentPath.lineTo(mInProgressX, mInProgressY);
            }
            mPathPaint.setColor(color);
            mPathPaint.setStrokeWidth(mDrawSize);
            canvas.drawPath(mCurrentPath, mPathPaint);
        }

        Bitmap activeBitmap = mPatternDisplayMode == DisplayMode.Wrong ? mBitmapWrong
                : mPatternInProgress ? mBitmapTouch : mBitmapCorrect;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean active = drawPath && mPatternDrawLookup[row][column];
                Bitmap bitmap = active ? activeBitmap : mBitmapNormal;
                float cx = centerX(column);
                float cy = centerY(row);
                if (bitmap != null) {
                    // Images are drawn centred on the cell at their own size; the dot sizes apply
                    // only to circles.
                    canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, null);
                } else {
                    mDotPaint.setColor(active ? color : mNormalColor);
                    canvas.drawCircle(cx, cy, (active ? mDotSizeActivated : mDotSize) / 2f, mDotPaint);
                }
            }
        }

        // direction arrows (images pointing up) on each cell towards the next one
        Bitmap arrow = mPatternDisplayMode == DisplayMode.Wrong ? mBitmapArrowRed : mBitmapArrowGreen;
        // Arrows appear only on a finished, visible pattern, one per step, placed on the cell the
        // step starts from.
        if (drawPath && !mPatternInProgress && arrow != null) {
            for (int i = 0; i < mPattern.size() - 1; i++) {
                Cell from = mPattern.get(i);
                Cell to = mPattern.get(i + 1);
                float cx = centerX(from.column);
                float cy = centerY(from.row);
                // atan2 gives the step's angle from the x axis (y grows downwards), and adding 90
                // turns the upward-pointing arrow image onto it. A step to the right gives 0 + 90
                // = 90 degrees, a clockwise quarter turn, so the arrow points right.
                float degrees = (float) Math.toDegrees(Math.atan2(centerY(to.row) - cy, centerX(to.column) - cx)) + 90;
                canvas.save();
                canvas.rotate(degrees, cx, cy);
                canvas.drawBitmap(arrow, cx - arrow.getWidth() / 2f, cy - arrow.getHeight() / 2f, null);
                canvas.restore();
            }
        }
    }

    /**
     * A cell of the grid. There is one instance per position (see {@link #of(int, int)}), so
     * patterns compare with equals.
     */
    public static class Cell {
        /**
         * All nine cells are created once here and of returns these instances, so == and the
         * default equals agree; a row or column outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

        static {
            for (int row = 0; row < SIZE; row++) {
                for (int column = 0; column < SIZE; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * onPatternCellAdded gets a copy of the pattern after each cell; onPatternCleared comes only
     * from a cancelled touch, not from clearPattern.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }
}
