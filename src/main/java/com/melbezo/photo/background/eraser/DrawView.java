package com.melbezo.photo.background.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * Editing surface: draws its bitmap at the top left with the strokes in paths erased on a layer,
 * so what lies behind shows through even where the bitmap has no alpha.
 */
public class DrawView extends View
{
	/** One entry per erase stroke: its path and its width. */
	public static ArrayList<Pair<Path, Integer>> paths = new ArrayList<>();
	public static ArrayList<Pair<Path, Integer>> undonePaths = new ArrayList<>();
	private Bitmap bitmap;
	private int cursorDistance, strokeWidth;
	private Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean touching;
	private float cursorX, cursorY;

	public DrawView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		cursorPaint.setStyle(Paint.Style.STROKE);
		cursorPaint.setColor(Color.RED);
	}

	/** A new view, a rebuilt one too, erases as the seek bars show. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		cursorDistance = ((SeekBar) getRootView().findViewById(R.id.seekCursorDistance)).getProgress();
		strokeWidth = ((SeekBar) getRootView().findViewById(R.id.seekCursorStroke)).getProgress();
	}

	public void onCursorDistance(int distance) {
		cursorDistance = distance;
	}

	public void onStrokeWidth(int width) {
		strokeWidth = width;
	}

	public void resetView() {
		paths.clear();
		undonePaths.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int layer = canvas.saveLayer(null, null);
		canvas.drawBitmap(bitmap, 0, 0, null);
		for (Pair<Path, Integer> stroke : paths) {
			erasePaint.setStrokeWidth(stroke.second);
			canvas.drawPath(stroke.first, erasePaint);
		}
		canvas.restoreToCount(layer);
		if (touching)
			canvas.drawCircle(cursorX, cursorY, strokeWidth / 2f, cursorPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		cursorX = event.getX();
		cursorY = event.getY() - cursorDistance;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Path path = new Path();
			path.moveTo(cursorX, cursorY);
			paths.add(new Pair<Path, Integer>(path, strokeWidth));
			touching = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			// fall through: the stroke ends at the last point, so a tap erases a dot
		case MotionEvent.ACTION_MOVE:
			paths.get(paths.size() - 1).first.lineTo(cursorX, cursorY);
			break;
		}
		invalidate();
		return true;
	}
}
