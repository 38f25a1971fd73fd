/*
 * Masks a bitmap with a disc by painting an opaque circle on a transparent square canvas, then
 * drawing the source with SRC_IN, which keeps source pixels only where the circle is.
 */
package com.bralelix.guessingleague.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class BitmapHelper {
	private static final PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(
			PorterDuff.Mode.SRC_IN);

	// Crops the bitmap to a circle; returns null on null input or when out of memory
	public static Bitmap getRoundedRectBitmap(Bitmap bitmap) {
		Bitmap result = null;
		try {
			// The square side is the shorter edge, and rect serves as both source and destination,
			// so a 200x100 input yields 100x100 taken from its left 100x100 region.
			int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());
			result = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);

			int color = 0xff424242;

			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, diameter, diameter);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawCircle(diameter / 2, diameter / 2,
					diameter / 2, paint);
			paint.setXfermode(porterDuffXfermode);
			canvas.drawBitmap(bitmap, rect, rect, paint);

		} catch (NullPointerException e) {

		} catch (java.lang.OutOfMemoryError e) {

		}

		return result;
	}
}
