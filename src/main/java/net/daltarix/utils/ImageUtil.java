/*
 * Converts among Drawable, Bitmap and encoded bytes, loads icons from installed or archived
 * packages, masks rounded corners and applies EXIF rotation. Most helpers catch their failures and
 * return null, or the input unchanged, rather than throw, so callers must check results.
 * getExifRotation yields the degrees that rotateBitmap expects, and rotateBitmap recycles its
 * input when it succeeds.
 */
package net.daltarix.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageUtil {

	/**
	 * Installed packages are looked up by name, while others are read from the archive at
	 * sourceDir. A blank name, a missing file or any lookup failure leaves the result null.
	 */
	public static Drawable getPackageIcon(Context c, boolean isInstalled, String sourceDir, String packageName) {
		PackageManager pm = c.getPackageManager();
		Drawable di = null;

		if (isInstalled) {
			if (packageName != null && packageName.trim().length() != 0) {
				try {
					PackageInfo pi = pm.getPackageInfo(packageName, 0);
					ApplicationInfo ai = pi.applicationInfo;
					di = ai.loadIcon(pm);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		} else {
			if (new File(sourceDir).exists()) {
				try {
					PackageInfo info = pm.getPackageArchiveInfo(sourceDir, 0);
					ApplicationInfo appInfo = info.applicationInfo;
					// Pointing both paths at the archive lets loadIcon read the icon from that
					// file's resources.
					appInfo.sourceDir = sourceDir;  // 주)필요
					appInfo.publicSourceDir = sourceDir;  // 주)필요
					di = appInfo.loadIcon(pm);
				} catch (Exception e) {
				}
			}
		}

		return di;
	}
	
	public static Drawable getApkIcon(Context c, String apkPath) {
		PackageManager pm = c.getPackageManager();
		Drawable d = null;
		
		if (new File(apkPath).exists()) {
			try {
				PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
				ApplicationInfo appInfo = info.applicationInfo;
				appInfo.sourceDir = apkPath;  // 주)필요
				appInfo.publicSourceDir = apkPath;  // 주)필요
				
				d = appInfo.loadIcon(pm);
			} catch (Exception e) {
			}
		}

		return d;
	}

	/**
	 * Opaque drawables render to RGB_565 and others to ARGB_4444, at intrinsic size. A drawable
	 * without an intrinsic size reports -1, which createBitmap rejects with an exception.
	 */
	public static synchronized byte[] toPngBytes(Drawable drawable) {
		byte[] iconData = null;

		if (drawable == null) return null;

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() == PixelFormat.OPAQUE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		// The initial buffer is sized at four bytes per pixel, so 48x48 gives 9216 bytes; PNG
		// ignores the quality value 100.
		int cap = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteArrayOutputStream stream = new ByteArrayOutputStream(cap);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		iconData = stream.toByteArray();

		return iconData;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) return null;

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() == PixelFormat.OPAQUE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}
	
	/** Wraps the bitmap in a drawable; null if the bitmap is null or wrapping fails. */
	public static Drawable bitmapToDrawable(Bitmap bmp, Context c) {
		if (bmp == null) return null;

		Drawable di = null;
		try {
			di = new BitmapDrawable(c.getResources(), bmp);
		} catch (Exception e) {
			Logger.logException(e);
		}

		return di;
	}

	public static Bitmap decodeBitmap(byte[] b) {
		Bitmap r = null;
		
		try {
			// A null array throws here and is caught by the outer handler, so both null and empty
			// input return null.
			if (b.length != 0) {
				try {
					r = BitmapFactory.decodeByteArray(b, 0, b.length);
				} catch (OutOfMemoryError e) {
					Logger.logException(e);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return r;
	}
	
	public static Drawable decodeDrawable(byte[] b) {
		Drawable di = null;

		try {
			if (b.length != 0) {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
				di = Drawable.createFromStream(byteArrayInputStream, null);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return di;
	}

	public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, boolean shouldRecycle) {
		byte[] r = null;
		ByteArrayOutputStream stream = null;
		
		try {
			stream = new ByteArrayOutputStream();
			// The bitmap is recycled only after it has been encoded, so on failure it stays usable
			// and null is returned.
			bitmap.compress(format, 100, stream);
			r = stream.toByteArray();
			
			if (shouldRecycle){
				bitmap.recycle();
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			if (stream != null){
				try {
					stream.close();
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		}
		
		return r;
	}

	public static Bitmap toRoundedCorners(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectf = new RectF(rect);
		float roundPx = radius;
		paint.setAntiAlias(true);
		// The rounded rectangle is drawn first as a mask. SRC_IN then keeps source pixels only
		// where the mask has alpha, so the paint colour itself never shows.
		canvas.drawARGB(0, 0, 0, 0); 
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectf, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(
		PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		
		return output;
	}
	
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (degrees == 0 || null == bitmap) {
			return bitmap;
		}
		
		try {
			Matrix m = new Matrix();
			// The rotation is about the centre with filtering on, and createBitmap sizes the
			// output to the rotated bounds, so 100x50 turned 90 degrees gives 50x100.
			m.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
			
			if (bitmap.isRecycled() == false) {
				Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				
				if (bitmap != null && (bitmap.isRecycled() == false)) {
					// On success the input is recycled, so callers must use only the returned
					// bitmap. On OutOfMemoryError the original comes back untouched.
					bitmap.recycle();
				}
				
				bitmap = tempBitmap;
			}
		} catch (OutOfMemoryError ex) {
		}
		
		return bitmap;
	}

	public static int getExifRotation(String url) {
		int r = 0;
		
		try {
			int o = new ExifInterface(url).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to degrees; flipped, transposed or unknown
			// orientations and read failures give 0.
			switch (o) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					r = 90;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_180:
					r = 180;
					break;
					
				case ExifInterface.ORIENTATION_ROTATE_270:
					r = 270;
					break;
			}
		} catch (IOException e1) {
			Logger.logException(e1);
		}
		
		return r;
	}
}
