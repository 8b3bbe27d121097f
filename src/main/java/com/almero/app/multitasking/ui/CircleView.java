/*
 * Draws a round percentage gauge. A dark full disc is drawn first, then a wedge in the configured
 * colour sweeping clockwise from 12 o'clock for the percent, then a black disc on top, so only a
 * ring of the wedge stays visible. When the outdrawvalue attribute is set, a yellow stroke arc of
 * the same sweep is drawn just inside the outer bounds. The constructor reads the XML attributes
 * and pixel widths before init builds the paints from them, and onMeasure forces a square size
 * that onDraw relies on for true circles.
 */
package com.almero.app.multitasking.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.almero.app.multitasking.R;

public class CircleView extends View {
	
	private static final String TAG = "CircleView";

    private static final int WHOLE_PERCENT = 100;
	/**
	 * Inset in raw pixels, not dp, applied on every side of the outer oval.
	 */
	private static int MARGIN = 2;
	/**
	 * On a Canvas, 0 degrees is 3 o'clock and angles grow clockwise, so -90 starts every arc at 12
	 * o'clock.
	 */
	private static int START_ANGLE = -90;
	
	private float mPercent = 0.0f;

	private RectF mOvalOut;                    // 바깥 부분  	    
	private RectF mOvalOutValue;
	private RectF mOvalIn;
	private RectF mOvalInWhite;
	
	private Paint mPaintOut;
	private Paint mPaintOutValue;
	private Paint mPaintIn;
	
	private int mColor = Color.BLUE;
 
	private int mMaxWidth = 300;
	private int mMaxHeight = 300;
	private int mMinWidth = 10;
	private int mMinHeight = 10;

	private boolean isOutDrawValue = false;
	
	/**
	 * Stroke widths in pixels, converted from dp in the constructor; init reads them, so they must
	 * be assigned before init runs.
	 */
	private final float OUT_VALUE_WIDTH;
    private final float OUT_WIDTH;

	
	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleView);
			
			int attrCount = a.getIndexCount();
			
			// Only attributes actually present in the XML are visited, so any attribute left out
			// keeps its field default.
			for (int i = 0 ;i < attrCount; i++) {
				int attr = a.getIndex(i);
				switch(attr) {
					case R.styleable.CircleView_color :
						mColor = a.getInt(attr, Color.BLUE);
						break;
					case R.styleable.CircleView_percent :
						mPercent = a.getFloat(attr, 0.0f);
						break;
					case R.styleable.CircleView_outdrawvalue :
					    isOutDrawValue = a.getBoolean(attr, false);
					    break;
				}
			}
			a.recycle();

		} else {
			mColor = Color.BLUE;
		    mPercent = 0.0f;
		}
		// At density 2.0 these give 5.2 px and 4 px.
		OUT_VALUE_WIDTH = getPixel(context, 2.6f);
		OUT_WIDTH = getPixel(context, 2f);
		init();
	}

	public CircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleView(Context context) {
		this(context, null, 0);
	}
	
	void init() {
		mOvalOut = new RectF();
		mOvalOutValue = new RectF();
		mOvalIn = new RectF();
		mOvalInWhite = new RectF();
		
		mPaintOut = new Paint();
		mPaintOut.setAntiAlias(true);
		mPaintOut.setStyle(Paint.Style.STROKE);
		mPaintOut.setColor(0xFFC0C3C9);
		mPaintOut.setStrokeWidth(OUT_WIDTH);
		mPaintOut.setAlpha(180);
		
		if (isOutDrawValue) {
		    // setColor replaces the alpha as well, so in this case the paint ends fully opaque and
		    // the 180 set above is lost.
		    mPaintOut.setColor(0xFF464646); 
		}
		
		mPaintOutValue = new Paint();
		mPaintOutValue.setAntiAlias(true);
		mPaintOutValue.setStyle(Paint.Style.STROKE);
		mPaintOutValue.setColor(0xFFFEDA16);
		mPaintOutValue.setStrokeWidth(OUT_VALUE_WIDTH);
		
		mPaintIn = new Paint();
        mPaintIn.setAntiAlias(true);
        mPaintIn.setStyle(Paint.Style.FILL);
        mPaintIn.setColor(mColor);
	}
	
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;
        
        // Works out to max(10, 300) = 300 px wanted on each axis before padding.
        dw = Math.max(mMinWidth, Math.min(mMaxWidth, mMaxWidth));
        dh = Math.max(mMinHeight, Math.min(mMaxHeight, mMaxHeight));
        
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        int resolvedWidth = resolveSize(dw, widthMeasureSpec);
        int resolvedHeight = resolveSize(dh, heightMeasureSpec);
        // Taking the smaller resolved side makes the view square: a 400 by 250 result becomes 250
        // by 250.
        int smallLength = resolvedWidth;
	
		if(resolvedWidth > resolvedHeight)
			smallLength = resolvedHeight;

        setMeasuredDimension(smallLength, smallLength);
    }

	/**
	 * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; getAngle reads the stored value on
	 * the next onDraw.
	 */
	public void setPercent(float percent) {
		this.mPercent = percent;
		if (mPercent > WHOLE_PERCENT) {
			mPercent = WHOLE_PERCENT;
		} else if(mPercent < 0) {
			mPercent = 0;
		}
	}
	
	/**
	 * Maps percent to degrees: 25 gives 90, 100 gives a full 360.
	 */
	private float getAngle() {
		return (float)(mPercent * 3.6);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int height = getMeasuredHeight();
		final int width = getMeasuredWidth();
		
		mOvalOut.left = MARGIN;
		mOvalOut.top = MARGIN;
		mOvalOut.right = width - MARGIN;
		mOvalOut.bottom = height - MARGIN;

		if (isOutDrawValue) {
            // Insetting by half the stroke width keeps the centred stroke inside mOvalOut instead
            // of spilling past it.
            mOvalOutValue.left = mOvalOut.left + (OUT_VALUE_WIDTH / 2);
            mOvalOutValue.top = mOvalOut.top + (OUT_VALUE_WIDTH / 2);
            mOvalOutValue.right = mOvalOut.right - (OUT_VALUE_WIDTH / 2);
            mOvalOutValue.bottom = mOvalOut.bottom - (OUT_VALUE_WIDTH / 2);
		    			
		    // 고유 값을 표시하는 그래프
			canvas.drawArc(mOvalOutValue, START_ANGLE, getAngle(), false, mPaintOutValue);
		}
		
       
		// Worked example for a 200 px view: the outer oval spans 2..198, the diameter is 196, the
		// inner diameter 176.4, the margin 9.8, mOvalIn spans 11.8..188.2 and mOvalInWhite spans
		// 31.4..168.6, leaving a 19.6 px coloured ring.
		float diameterOut = (mOvalOut.right - mOvalOut.left);
		float diameterIn = (float)(diameterOut * 0.9);
		
		float margin = ((diameterOut - diameterIn) / 2);
		float margin2x = margin * 2;
		
		mOvalIn.left = mOvalOut.left + margin;
		mOvalIn.top = mOvalOut.top + margin;
		mOvalIn.right = mOvalOut.right - margin;
		mOvalIn.bottom = mOvalOut.bottom - margin;
		
		mOvalInWhite.left = mOvalIn.left + margin2x;
		mOvalInWhite.top = mOvalIn.top + margin2x;
		mOvalInWhite.right = mOvalIn.right - margin2x;
		mOvalInWhite.bottom = mOvalIn.bottom - margin2x;
		
		// 안쪽 값을 표시하는 그래프
		mPaintIn.setColor(0xFF323232);
		// mPaintIn is recoloured before each of the three draws, so the order matters: background
		// disc, then the value wedge, then the black centre that hollows both out.
		canvas.drawArc(mOvalIn, START_ANGLE, 360, true, mPaintIn);
		
		mPaintIn.setColor(mColor);
		canvas.drawArc(mOvalIn, START_ANGLE, getAngle(), true, mPaintIn);
		
		mPaintIn.setColor(0xFF000000);
		canvas.drawArc(mOvalInWhite, START_ANGLE, 360, true, mPaintIn);
	}
	
    /**
     * Converts dp to pixels with the display density of the given context.
     */
    private static float getPixel(Context context, float dpi) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
    }
}
