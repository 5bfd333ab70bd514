/*
 * Renders a text string once, in the constructor, into an ARGB bitmap: a rounded rectangle in the
 * given color, with the glyphs cleared to transparency, sized to the text plus padding. draw
 * copies that bitmap to the bounds' top-left corner, the intrinsic width and height report the
 * bitmap size, and the one Paint field carries any color filter.
 */
package app.audio.language;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;

public class TextDrawable extends Drawable {

	/**
	 * Multiplied by scaledDensity below, so the size follows the user's font scale.
	 */
	private static final int TEXT_SIZE = 66;


	/**
	 * Multiplied by density: at density 2 it gives 16 px on each side, so text bounds of 100 by 40
	 * px yield a 132 by 72 px bitmap.
	 */
	private static final int PADDING = 8;

	// Radius of the rounded corners
	private static final int CORNER_RADIUS = 2;

	private final Paint paint;
	public String text;
	private int width;
	private int height;
	private Bitmap bitmap;

	public TextDrawable(Context context, String text, int color) {
		if (bitmap == null) {
			this.text = text;

			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			float density = displayMetrics.density;
			float scaledDensity = displayMetrics.scaledDensity;

			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
			textPaint.setTextSize(TEXT_SIZE * scaledDensity);
			float padding = PADDING * density;
			float cornerRadius = CORNER_RADIUS * density;
			Rect bounds = new Rect();
			textPaint.getTextBounds(this.text, 0, this.text.length(), bounds);
			height = (int) (padding + bounds.height() + padding);
			width = (int) (padding + bounds.width() + padding);

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Needed so the cleared text pixels stay transparent.
			bitmap.setHasAlpha(true);
			Canvas canvas = new Canvas(bitmap);
			// background
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(color);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				canvas.drawRoundRect(0, 0, width, height, cornerRadius, cornerRadius, paint);
			} else {
				canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
			}
			// the text is cut out of the background
			textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			// CLEAR erases the pixels under the glyphs, so whatever lies behind the drawable shows
			// through the letters; the baseline sits one padding above the bottom edge.
			canvas.drawText(this.text, padding, height - padding, textPaint);
		}
		this.paint = new Paint();

	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn unscaled, so bounds larger than the intrinsic size are not filled.
		canvas.drawBitmap(bitmap, getBounds().left, getBounds().top, paint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public void setAlpha(int alpha) {
		// not supported
	}
}
