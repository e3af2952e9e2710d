/*
 * Decodes image files into bitmaps sized for the display, crops bitmaps to centred squares, and
 * applies the EXIF orientation of the source file. loadBitmap first reads only the bounds.
 * calcSampleSize then picks a power-of-two sample size against the screen size, doubled in
 * low-memory mode. loadBitmap decodes with that size and rotates the result through
 * getRotateMatrix, which rotateByExif also uses.
 */
package jp.calvanor.photolibrary.etc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

public class BitmapUtil {
	/** 指定されたサンプリングサイズを倍にします */
	private static int doubleSampleSize(int sampleSize) {
		// 1, a photo that already fits the display, stays 1: the decoder then takes it whole.
		if(sampleSize < 2)
			return 1;
		return sampleSize * 2;
	}

	/** サンプリングサイズを計算します */
	private static int calcSampleSize(Context context, int sx, int sy) {
		//get display size
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Point displaySize = new Point();
		wm.getDefaultDisplay().getSize(displaySize);
		int dispWidth = displaySize.x;
		int dispHeight = displaySize.y;
		// A photo smaller than the display in both directions is decoded whole; otherwise the
		// sample doubles until both reduced sides fit. For 4000x3000 on a 1080x1920 screen, 2
		// gives 2000x1500, still too wide, and 4 gives 1000x750, so the result is 4. A side
		// exactly equal to the display still enters the loop, so the result is at least 2.
		if (sx < dispWidth && sy < dispHeight) {
			return 1;
		}

		int for_width, for_height;
		int sample = 1;
		do {
			sample *= 2;
			for_width = sx / sample;
			for_height = sy / sample;
		} while (for_width > dispWidth || for_height > dispHeight);
		return sample;
	}

	/**
	 * 引数で指定されたファイルパスからbitmapを取得する。
	 * ディスプレイサイズに応じた大きさのbitmapが返される。
	 *
	 * @param filePath ファイルパス
	 * @param isLowMemory Bitmapを小さくして取得する場合はtrue、そうでなければfalse(通常はfalse)
	 * @return 成功：bitmap、失敗：null
	 */
	public static Bitmap loadBitmap(Context context, final String filePath, final boolean isLowMemory) {
			if (!new File(filePath).exists()) {
				return null;
			}
			//get image size
			BitmapFactory.Options option = new BitmapFactory.Options();
			// In this pass the decoder fills outWidth and outHeight without allocating pixels, so
			// the sample size can be chosen before the real decode.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, option);
			int sx = option.outWidth;
			int sy = option.outHeight;

			int sample = calcSampleSize(context, sx, sy);
			//create bitmap
			option.inSampleSize = isLowMemory ? doubleSampleSize(sample) : sample;
			// Must be reset, or the second decode would again return no bitmap.
			option.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, option);
			if (bitmap == null) {
				Log.e("BitmapUtil", "getBitmap#BitmapFactory.decodeFile() failed.");
				return null;
			}

			Matrix rotateMatrix = getRotateMatrix(filePath);
			if (rotateMatrix != null) {
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
			}
			return bitmap;
	}

  /**
   * 渡されたbitmapから、正方形のbitmapを作成します。
   *
   * 元画像が長方形の場合は、短い方の辺を引数の長さになるようにリサイズし、その後長い方の
   * 辺を中央から切り出します。
   *
   * @param bmp 元画像
   * @param length 正方形の一辺の長さ
   * @return bitmap
   */
  public static Bitmap cropCenterSquare(Bitmap bmp, int length) {
	  int margin = 2;
	  length += margin;	// とりあえず防御的に 2px 検討
	  float scale = 1.0f;
	  int w_bmp = bmp.getWidth();
	  int h_bmp = bmp.getHeight();
	  int xOffset = 0;
	  int yOffset = 0;
	  int w_scaled_bmp;
	  int h_scaled_bmp;
	  // Scales the shorter side to length plus the margin and centres the longer side. For
	  // example, a 400x300 bitmap with length 100 is scaled to 136x102, and the 100x100 square is
	  // cut starting at x 17.
	  if (w_bmp > h_bmp) {
		  //landscape
		  scale = (float) (length) / h_bmp;
		  w_scaled_bmp = (int) (w_bmp * scale);
		  h_scaled_bmp = length;
		  xOffset = (w_scaled_bmp / 2) - (length / 2);
	  } else {
		  //portrate or square
		  scale = (float) (length) / w_bmp;
		  w_scaled_bmp = length;
		  h_scaled_bmp = (int) (h_bmp * scale);
		  yOffset = (h_scaled_bmp / 2) - (length / 2);
	  }
	  Bitmap scaled_bmp = Bitmap.createScaledBitmap(bmp, w_scaled_bmp, h_scaled_bmp, false);
	  try {
		  // The crop drops the margin again; any failure of createBitmap, such as a region outside
		  // the scaled bitmap, yields null.
		  return Bitmap.createBitmap(scaled_bmp, xOffset, yOffset, length - margin, length - margin);
	  } catch(Exception e) {
		  Log.e("BitmapUtil", "doCenterCropAsSquare: " + e.getMessage());
		  return null;
	  }
  }

	public static Bitmap rotateByExif(Bitmap bitmap, final String filePath) {
		Matrix matrix = getRotateMatrix(filePath);
		if (matrix != null){
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	private static Matrix getRotateMatrix(final String filePath) {
		ExifInterface exif;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException e) {
			Log.e("BitmapUtil", "getRotateMatrix: " + e.getMessage());
			return null;
		}
		// A missing tag reads as 0 and, like 1, needs no matrix. Values 2 to 8 map to mirror and
		// rotation matrices. Any other value falls through to an unchanged identity matrix, so
		// callers still make a copy of the bitmap.
		int orientation =exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		Matrix matrix = new Matrix();
		switch(orientation){
			case 0: return null;
			case 1: return null;
			case 2: matrix.postScale(-1, 1); return matrix;			//左右反転 (I)
			case 3: matrix.postRotate(180); return matrix;			//180度回転 (Z)
			case 4: matrix.postScale(1, -1); return matrix;			//上下反転 (z)
			// Orientations 5 and 7 are a quarter turn followed by a horizontal mirror.
			case 5: matrix.postRotate(90); matrix.postScale(-1, 1); return matrix;
			case 6: matrix.postRotate(90); return matrix;				//90度回転 (ヒ)
			case 7: matrix.postRotate(-90); matrix.postScale(-1, 1); return matrix;
			case 8: matrix.postRotate(270); return matrix;		//270度回転 (L)
		}
		return matrix;
	}
}
