/*
 * A LinearLayout that always measures as a square. It chooses the side by the same rules as
 * MeasureUtil.getMeasuredSize, then measures its children against that square.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 120dp converted to pixels for the current display density.
	 */
	private int getDefaultSize() {
		// 120dip
		return (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 120f,
				this.getResources().getDisplayMetrics());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int size;
		if (widthMode == MeasureSpec.UNSPECIFIED &&
				heightMode == MeasureSpec.UNSPECIFIED) {
			size = this.getDefaultSize();
		} else if (widthMode != MeasureSpec.UNSPECIFIED &&
				heightMode != MeasureSpec.UNSPECIFIED) {
			size = widthSize <= heightSize ? widthSize : heightSize;
		} else {
			//TODO:1つでも指定があった場合
			size = widthSize != 0 ? widthSize : heightSize;
		}
		setMeasuredDimension(size, size);

		// Measures again as a LinearLayout, with EXACTLY specs of the chosen size in both
		// directions. Children therefore lay out within the square, and the layout's own measured
		// size stays size by size.
		int measureSpec = MeasureSpec.makeMeasureSpec(
				size, MeasureSpec.EXACTLY);
		super.onMeasure(measureSpec, measureSpec);
	}
}
