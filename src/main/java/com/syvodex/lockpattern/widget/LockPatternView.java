/*
 * Turns a finger's path over a 3x3 grid into an ordered list of shared cells. Each touch point
 * goes through cellAt to find a dot, then addCellAt, which also takes a skipped middle dot, then
 * addCell, which writes the cell to both mPattern (the order) and mSelected (whether it is taken)
 * and tells the listener. Every change goes to both fields and resetPattern clears both. The
 * drawing stays on screen after the finger lifts, until the next touch down, clearPattern or
 * setPattern.
 */
package com.syvodex.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots that the user joins with a finger. The listener hears when a drawing
 * starts, each cell it adds, and the finished pattern when the finger is lifted.
 */
public class LockPatternView extends View {

	public static class Cell {
		/**
		 * Filled once in the static block, so Cell.of returns the same object for a place and
		 * cells compare by identity; a row or column outside 0 to 2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private static final Cell[][] CELLS = new Cell[3][3];
		static {
			for (int row = 0; row < 3; row++)
				for (int column = 0; column < 3; column++)
					CELLS[row][column] = new Cell(row, column);
		}

		private final int mRow;
		private final int mColumn;

		private Cell(int row, int column) {
			mRow = row;
			mColumn = column;
		}

		public int getRow() {
			return mRow;
		}

		public int getColumn() {
			return mColumn;
		}

		/** Cells are shared, one for each place on the grid. */
		public static Cell of(int row, int column) {
			return CELLS[row][column];
		}
	}

	public enum DisplayMode {
		/** The pattern is being drawn, or was accepted. */
		Correct,
		/** The pattern was refused: it is shown in red, even in stealth mode. */
		Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_DOT = 0xFFBDBDBD;
	private static final int COLOR_PATH = 0xFF29B6F6;

	/**
	 * Capacity 9: a cell is added only while its mSelected flag is off, so the list never grows
	 * past the nine cells.
	 */
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private final boolean[][] mSelected = new boolean[3][3];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private OnPatternListener mOnPatternListener;
	private boolean mInStealthMode = false;
	private boolean mTactileFeedbackEnabled = true;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; only then do moves add cells and
	 * onDraw draw the line to mTouchX, mTouchY.
	 */
	private boolean mDrawing = false;
	private float mTouchX;
	private float mTouchY;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mTactileFeedbackEnabled = tactileFeedbackEnabled;
	}

	/** In stealth mode the path drawn is not shown, unless it was refused. */
	public void setInStealthMode(boolean inStealthMode) {
		mInStealthMode = inStealthMode;
	}

	public DisplayMode getDisplayMode() {
		return mDisplayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		invalidate();
	}

	/** A copy of the cells drawn, in order. */
	public List<Cell> getPattern() {
		return new ArrayList<Cell>(mPattern);
	}

	public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
		resetPattern();
		for (Cell cell : pattern) {
			mPattern.add(cell);
			mSelected[cell.getRow()][cell.getColumn()] = true;
		}
		setDisplayMode(displayMode);
	}

	public void clearPattern() {
		resetPattern();
		setDisplayMode(DisplayMode.Correct);
	}

	private void resetPattern() {
		mPattern.clear();
		mSelected[0] = new boolean[3];
		mSelected[1] = new boolean[3];
		mSelected[2] = new boolean[3];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Square: 600 by 900 of room measures 600 by 600.
		int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	private float cellWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + (column + 0.5f) * cellWidth();
	}

	private float centerY(int row) {
		return getPaddingTop() + (row + 0.5f) * cellHeight();
	}

	/**
	 * The cell whose dot the point is near, or null. Only the inner part of a cell counts, so
	 * that a diagonal stroke does not catch the cells beside it.
	 */
	private Cell cellAt(float x, float y) {
		// Math.floor rather than a cast keeps points left of or above the grid negative, so -0.5
		// gives -1 and is refused instead of truncating to 0.
		int column = (int) Math.floor((x - getPaddingLeft()) / cellWidth());
		int row = (int) Math.floor((y - getPaddingTop()) / cellHeight());
		if (row < 0 || row > 2 || column < 0 || column > 2)
			return null;
		// With 300 pixels of content width, cellWidth is 100; x 170 gives column 1, centre 150,
		// offset 20 within 35, a hit, while x 190 is 40 off and gives null.
		if (Math.abs(x - centerX(column)) > cellWidth() * 0.35f || Math.abs(y - centerY(row)) > cellHeight() * 0.35f)
			return null;
		return Cell.of(row, column);
	}

	/** A stroke from one dot over the middle of a straight line to another takes the dot between too. */
	private void addCellAt(float x, float y) {
		Cell cell = cellAt(x, y);
		if (cell == null || mSelected[cell.getRow()][cell.getColumn()])
			return;
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int rowDistance = Math.abs(cell.getRow() - last.getRow());
			int columnDistance = Math.abs(cell.getColumn() - last.getColumn());
			// Here both distances are 0 or 2, and not both 0 because the new cell is free and the
			// last is taken, so the halves fall exactly between: (0,0) to (2,2) adds (1,1), (0,0)
			// to (0,2) adds (0,1), while (0,0) to (1,2) has row distance 1 and adds none.
			if (rowDistance != 1 && columnDistance != 1) {
				Cell middle = Cell.of((cell.getRow() + last.getRow()) / 2, (cell.getColumn() + last.getColumn()) / 2);
				// The middle goes in before the new cell, keeping the drawn order, and only if it
				// is still free.
				if (!mSelected[middle.getRow()][middle.getColumn()])
					addCell(middle);
			}
		}
		addCell(cell);
	}

	private void addCell(Cell cell) {
		mPattern.add(cell);
		mSelected[cell.getRow()][cell.getColumn()] = true;
		if (mTactileFeedbackEnabled)
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		if (mOnPatternListener != null)
			mOnPatternListener.onPatternCellAdded(getPattern());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		mTouchX = event.getX();
		mTouchY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			resetPattern();
			// Set directly, since the invalidate after the switch repaints; a refused pattern
			// turns back to Correct on the next touch.
			mDisplayMode = DisplayMode.Correct;
			mDrawing = true;
			if (mOnPatternListener != null)
				mOnPatternListener.onPatternStart();
			addCellAt(mTouchX, mTouchY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDrawing)
				addCellAt(mTouchX, mTouchY);
			break;
		case MotionEvent.ACTION_UP:
			if (mDrawing) {
				mDrawing = false;
				if (mOnPatternListener != null) {
					// A touch that never came near a dot ends with onPatternCleared, not an empty
					// onPatternDetected.
					if (mPattern.isEmpty())
						mOnPatternListener.onPatternCleared();
					else
						mOnPatternListener.onPatternDetected(getPattern());
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDrawing = false;
			resetPattern();
			if (mOnPatternListener != null)
				mOnPatternListener.onPatternCleared();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In stealth mode a Correct pattern shows neither lines nor highlighted dots; a Wrong one
		// is always shown, in red.
		boolean showPath = !mInStealthMode || mDisplayMode == DisplayMode.Wrong;
		int pathColor = mDisplayMode == DisplayMode.Wrong ? Color.RED : COLOR_PATH;
		// With 100-pixel cells the radius is 10, lines are 10 wide and a selected dot has radius
		// 15.
		float dotRadius = Math.min(cellWidth(), cellHeight()) * 0.1f;

		if (showPath && !mPattern.isEmpty()) {
			mPaint.setColor(pathColor);
			mPaint.setStrokeWidth(dotRadius);
			// Starting at the first cell makes the first segment zero length, so the lines run
			// from each cell to the next.
			Cell last = mPattern.get(0);
			for (Cell cell : mPattern) {
				canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), centerX(cell.getColumn()), centerY(cell.getRow()), mPaint);
				last = cell;
			}
			if (mDrawing)
				canvas.drawLine(centerX(last.getColumn()), centerY(last.getRow()), mTouchX, mTouchY, mPaint);
		}
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean selected = showPath && mSelected[row][column];
				mPaint.setColor(selected ? pathColor : COLOR_DOT);
				canvas.drawCircle(centerX(column), centerY(row), selected ? dotRadius * 1.5f : dotRadius, mPaint);
			}
		}
	}
}
