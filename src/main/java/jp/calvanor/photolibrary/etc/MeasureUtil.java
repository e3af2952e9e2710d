/*
 * Computes one side length for a square view from its two measure specs.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.util.TypedValue;
import android.view.View.MeasureSpec;

public class MeasureUtil {
	public static int getMeasuredSize(Context context, int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int size;
		// If neither side is constrained, the result is 120dp. If both are, it is the smaller
		// size, so 300 and 500 give 300. If only one is, it is the width unless that is 0, and
		// then the height.
		if (widthMode == MeasureSpec.UNSPECIFIED &&
				heightMode == MeasureSpec.UNSPECIFIED) {
			size = (int)TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 120f,
					context.getResources().getDisplayMetrics());
		} else if (widthMode != MeasureSpec.UNSPECIFIED &&
				heightMode != MeasureSpec.UNSPECIFIED) {
			size = widthSize <= heightSize ? widthSize : heightSize;
		} else {
			//TODO:1つでも指定があった場合
			size = widthSize != 0 ? widthSize : heightSize;
		}
		return size;
	}
}
