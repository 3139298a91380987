package cn.meltavo.mveker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a text as a bar code or QR code image, black on white.
 */
public class EncodeUtil {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	/**
	 * The image is square, 7/8 of the screen's shorter side (a bar code keeps a third of that as
	 * height).
	 */
	public static Bitmap encodeAsBitmap(Context context, String contents, BarcodeFormat format) throws WriterException {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A 480×800 screen gives 420 px; a bar code is then 140 px tall.
		int width = Math.min(dm.widthPixels, dm.heightPixels) * 7 / 8;
		int height = format == BarcodeFormat.QR_CODE ? width : width / 3;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		// UTF-8 so non-ASCII text can be encoded; without the hint, zxing uses ISO-8859-1 for QR
		// codes.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix result = new MultiFormatWriter().encode(contents, format, width, height, hints);

		// The size comes from the matrix, which need not match the requested width and height.
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				// Row-major: pixel (x, y) sits at y*w + x.
				pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
