package de.garverex.android.map.geonotes;

import logging.Logger;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.render.ObrovexLayer;

/**
 * view to display a symbol (e.g. triangle, flag, ...) with selectable color
 */
public class SymbolView extends View {

	/** the fillPaint for the symbol */
	private Paint fillPaint = new Paint();

	/** the strokePaint for the selection */
	private Paint strokePaint = new Paint();

	/** the centerPaint for the center point of the symbol */
	private Paint centerPaint = new Paint();

	/** the name of the symbol */
	private String symbol;

	/**
	 * @param context context
	 * @param attrs the attributes
	 */
	public SymbolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	/**
	 * initialize the paints to draw the symbol
	 */
	private void initPaints() {

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.BLACK);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(5);
		strokePaint.setColor(Color.BLACK);

		centerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		centerPaint.setColor(Color.BLACK);

	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Integer division happens before the float conversion, so an odd width of 101 gives 50,
		// not 50.5.
		float left = width / 2;
		float top = height / 2;
		if ("triangle".equals(symbol)) {
			// Triangle and flag are anchored near the bottom edge, 10 pixels up, rather than
			// centered.
			top = height - 10;
			// The size is a quarter of the height less 5, so a height of 100 gives 20.
			ObrovexLayer.drawTriangle(canvas, left, top, height / 4 - 5, fillPaint);
		} else if ("flag".equals(symbol)) {
			top = height - 10;
			ObrovexLayer.drawFlag(canvas, left, top, height / 4 - 5, fillPaint);
		} else if ("circle".equals(symbol)) {
			ObrovexLayer.drawCircle(canvas, left, top, height / 4, fillPaint);
		} else if ("square".equals(symbol)) {
			ObrovexLayer.drawSquare(canvas, left, top, height / 4, fillPaint);
		} else {
			// An unknown or null symbol falls back to a small circle with an eighth of the height
			// as radius, so the view never stays empty.
			Logger.log("undefined symbol on symbol settings");
			canvas.drawCircle(left, top, height / 8, fillPaint);
		}
		// The center dot is drawn after the symbol so that it stays visible on top of the fill.
		canvas.drawCircle(left, top, 2, centerPaint);
		if (this.isSelected()) {
			// Four line segments of four coordinates each outline the view, inset by about 2
			// pixels so the 5 pixel stroke is not clipped at the edges.
			canvas.drawLines(new float[] { 0, 2, width, 2, width - 2 - 1, 0, width - 2 - 1, height, width, height - 2,
					0, height - 2, 2, height, 2, 0 }, strokePaint);
		}

	}

	/**
	 * sets the color for the symbol
	 *
	 * @param color the color to use
	 */
	public void setColor(int color) {
		fillPaint.setColor(color);
	}

	/**
	 * sets the name of the symbol to draw
	 *
	 * @param symbol the symbol name
	 */
	public void setSymbol(String symbol) {
		// No invalidate is done here, so the change is shown only on the next redraw.
		this.symbol = symbol;
	}

}
