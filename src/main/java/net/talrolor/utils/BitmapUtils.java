/*
 * Static helpers that load, convert, reshape and release Android bitmaps and drawables. App icons
 * come either from an installed package or from an APK archive on disk. Drawables are painted onto
 * a Canvas-backed Bitmap, and bitmaps move to and from PNG bytes, Base64 text and BitmapDrawable.
 * The reflection, circle-crop and rounded-corner effects share one pattern: paint a mask or
 * gradient, then composite the image over it with a PorterDuff mode. The class keeps no state, but
 * rotateBitmap recycles its input whenever it rotates and compressToBytes does on request, so
 * callers must drop the old reference.
 */
package net.talrolor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class BitmapUtils {

	private static final String TAG = BitmapUtils.class.getSimpleName();
	
	/**
	 * 获取应用的图标
	 * 
	 * @param inSdcard 为true时按包名读取已安装应用的图标，否则按apk路径读取
	 * @param apkPath
	 * @param packageName
	 * @return
	 */
	public static Drawable getAppIcon(final Context ctx, boolean inSdcard, final String apkPath, final String packageName) {

		// Stays null whenever the icon cannot be found, so callers must handle a null return.
		Drawable d = null;
		PackageManager pm = ctx.getPackageManager();

		// inSdcard picks the lookup: true queries an installed package by name, false parses the
		// APK file at apkPath; a null or blank packageName skips the lookup and returns null.
		if (inSdcard) {
			if (packageName != null && packageName.trim().length() != 0) {
				try {
					PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
					d = packageInfo.applicationInfo.loadIcon(pm);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
		} else {
			// apkPath must be non-null here, since the File constructor sits outside the try.
			if (new File(apkPath).exists()) {
				try {
					// getPackageArchiveInfo returns null for an archive it cannot parse; the
					// NullPointerException that follows is swallowed by the catch, leaving d null.
					PackageInfo pinfo = pm.getPackageArchiveInfo(apkPath, 0);
					ApplicationInfo appInfo = pinfo.applicationInfo;
					// Pointing both source dirs at the archive lets loadIcon read the icon
					// resource from the APK file itself rather than from an installed location.
					appInfo.sourceDir = apkPath;
					appInfo.publicSourceDir = apkPath;

					d = appInfo.loadIcon(pm);
				} catch (Exception e) {
				}
			}
		}

		return d;
	}

	/**
	 * 获取未安装应用的图标Drawable
	 * 
	 * @param apkPath
	 * @return
	 */
	public static Drawable getApkIcon(final Context ctx, final String apkPath) {

		Drawable d = null;
		PackageManager pm = ctx.getPackageManager();

		// Same archive lookup as the inSdcard == false branch of getAppIcon; a missing file or any
		// parse failure returns null.
		if (new File(apkPath).exists()) {
			try {
				PackageInfo pinfo = pm.getPackageArchiveInfo(apkPath, 0);
				ApplicationInfo appInfo = pinfo.applicationInfo;
				appInfo.sourceDir = apkPath;
				appInfo.publicSourceDir = apkPath;
				d = appInfo.loadIcon(pm);
			} catch (Exception e) {
			}
		}

		return d;
	}

	public static String bitmapToBase64(Bitmap bitmap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, and it keeps transparency.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

		byte[] bitmapBytes = baos.toByteArray();
		// The DEFAULT flag wraps output lines at 76 characters; base64ToBitmap decodes with the
		// same flag.
		return Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
	}

	public static Bitmap base64ToBitmap(String base64Data) {

		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		// Returns null when the bytes are not a decodable image; malformed Base64 makes decode
		// throw IllegalArgumentException instead.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// Independent x and y factors stretch to exactly newWidth x newHeight without keeping
		// aspect ratio, e.g. 200x100 to 50x50 gives factors 0.25 and 0.5.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);

		// The final true turns on bilinear filtering; the source bitmap is left as it was.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return resizedBitmap;
	}

	/**
	 * 将Drawable转化为字节数组
	 * 
	 * @param d
	 * @return
	 */
	public static synchronized byte[] drawableToBytes(final Drawable d) {

		// The method is synchronized on the class, so concurrent calls run one at a time; a null
		// drawable returns null.
		byte[] bytea = null;
		if (d != null) {
			// Drawables not reporting OPAQUE get ARGB_4444, which keeps alpha at 4 bits per
			// channel; opaque ones get RGB_565 with no alpha. Intrinsic sizes must be positive,
			// because createBitmap rejects 0 or the -1 that size-less drawables such as
			// ColorDrawable report.
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
					: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			// Without setBounds the drawable paints into its current bounds, which may be empty
			// and leave the bitmap blank.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			d.draw(canvas);

			// The initial capacity guesses 4 bytes per pixel, e.g. 48x48 reserves 9216 bytes; the
			// stream grows if the PNG turns out larger.
			int size = 4 * bitmap.getWidth() * bitmap.getHeight();
			ByteArrayOutputStream output = new ByteArrayOutputStream(size);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			bytea = output.toByteArray();
		}
		return bytea;
	}

	/**
	 * 将Drawable转化为Bitmap
	 * 
	 * @param d
	 * @param bitMapWidth
	 * @param bitMapHeight
	 * @return
	 */
	public static Bitmap drawableToSizedBitmap(Drawable d, int bitMapWidth, int bitMapHeight) {

		// Stretches the drawable to the given size whatever its intrinsic size; d must be non-null
		// and both sizes positive.
		Bitmap bitmap = Bitmap.createBitmap(bitMapWidth, bitMapHeight, d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, bitMapWidth, bitMapHeight);
		d.draw(canvas);
		return bitmap;
	}

	/**
	 * 将Drawable转化为Bitmap
	 * 
	 * @param d
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable d) {

		Bitmap bitmap = null;
		if (d != null) {

			// Same painting as drawableToBytes but returns the bitmap itself; a null drawable
			// returns null.
			final int bitMapWidth = d.getIntrinsicWidth();
			final int bitMapHeight = d.getIntrinsicHeight();

			bitmap = Bitmap.createBitmap(bitMapWidth, bitMapHeight,
					d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			d.setBounds(0, 0, bitMapWidth, bitMapHeight);
			d.draw(canvas);

		}

		return bitmap;
	}

	/**
	 * 将bitmap转化为drawable
	 * 
	 * @param bitmap
	 * @param ctx
	 * @return
	 */
	public static Drawable bitmapToDrawable(Bitmap bitmap, final Context ctx) {

		Drawable d = null;

		if (bitmap != null) {
			try {
				// Passing Resources lets the drawable scale by the display density instead of the
				// default density.
				d = new BitmapDrawable(ctx.getResources(), bitmap);
			} catch (Exception e) {
				Log.exception(e);
			}
		}

		return d;
	}

	/**
	 * 创建背景投影
	 * 
	 * @param originalImage
	 * @return
	 */
	public static Bitmap createReflection(Bitmap originalImage) {

		// Output layout: the original on top, a 4-pixel strip, then the flipped lower half. A
		// 100x80 image gives a 100x120 result with the reflection drawn from y 84.
		final int reflectionGap = 4;
		final int width = originalImage.getWidth();
		final int height = originalImage.getHeight();

		// Only rows height/2 to height are copied and flipped, so the reflection mirrors the part
		// nearest the join.
		final Matrix flipMatrix = new Matrix();
		// 垂直翻转
		flipMatrix.preScale(1, -1);
		// 创建一个宽度和原始图度一致，高度减半的位图
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0, height / 2, width, height / 2, flipMatrix, false);

		// 放投影的位图
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmapWithReflection);
		// 绘制原始图象
		canvas.drawBitmap(originalImage, 0, 0, null);

		// 倒影和图象之间空白间隔
		Paint defaultPaint = new Paint();
		// A new Paint defaults to opaque black, so the gap strip is black.
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		// 绘制图象的倒影
		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		// 倒影的渐变遮罩
		Paint paint = new Paint();

		// The gradient runs from alpha 0x70 at the bottom of the original to 0 past the output's
		// bottom. Under DST_IN the canvas keeps its pixels scaled by that alpha, fading the gap
		// and reflection out downward.
		LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap, 0x70FFFFFF, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
		// 设置混合模式
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// 从原始图形的高度到图像的高度+反射效果的高度，创建了一个矩形
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
		return bitmapWithReflection;
	}

	/**
	 * 获取缩放图片
	 * 
	 * @param file
	 *            图片文件
	 * @param width
	 *            指定宽度
	 * @param height
	 *            指定高度
	 * @return 缩放后的图片
	 */
	public static Bitmap decodeScaledFile(File file, int width, int height) {
		// Two-pass decode: the first pass reads only the header for dimensions, the second decodes
		// with an integer sample size. It returns null on OutOfMemoryError or when the file cannot
		// be decoded.
		Bitmap bitmap = null;
		try {
			// Only OutOfMemoryError is caught below, so this IllegalArgumentException still
			// reaches the caller.
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("裁剪图片的宽高设置不能小于0");
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only pass: no pixels are allocated, only outWidth and outHeight are filled
			// in, and both are -1 for an unreadable file.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			// If either side is already smaller than requested, the image decodes at full size
			// with sample size 1; e.g. 600x900 requested as 800x800 stays 600x900.
			double scaleByHeight = imageHeight;

			// 无需缩放
			if (imageWidth < width || imageHeight < height) {
				// 直接取原始高宽
				width = imageWidth;
				height = imageHeight;

				scaleByHeight = 0;

			} else if (imageWidth > imageHeight) { // 如果宽度超过高度，根据宽高比例缩放
				// For landscape images the width sets the ratio and the height follows: 4000x3000
				// to width 800 gives rate 5, height 600 and sample size 5.
				double rate = (double) imageWidth / (double) width;

				height = (int) ((double) imageHeight / rate);

				scaleByHeight = rate;

			} else { // 如果高度超过宽度，根据高宽比例缩放

				// Portrait or square images: the height sets the ratio and the width follows, e.g.
				// 3000x4000 to height 800 gives rate 5, width 600 and sample size 5.
				double rate = (double) imageHeight / (double) height;
				width = (int) ((double) imageWidth / rate);

				scaleByHeight = (double) imageHeight / (double) height;
			}

			// Truncating keeps the sample size at or below the rate, so the decoded image is not
			// smaller than requested: 5.0 gives 5, 2.5 gives 2 and anything below 2 gives 1.
			options.inSampleSize = Math.max(1, (int) scaleByHeight);
			options.outHeight = height;
			options.outWidth = width;
			// Turning inJustDecodeBounds off makes the second decode allocate pixels;
			// BitmapFactory may round inSampleSize down to a power of two.
			options.inJustDecodeBounds = false;
			options.inDither = false;

			bitmap = BitmapFactory.decodeFile(file.getPath(), options);

		} catch (OutOfMemoryError e) {

		}

		return bitmap;
	}

	/**
	 * 检查后缩放
	 * 
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap scaleIfValid(Bitmap bitmap, int width, int height) {

		Bitmap scaledBitmap = null;
		if (bitmap != null) {
			// A null bitmap returns null, but non-positive sizes throw IllegalArgumentException.
			if (width <= 0 || height <= 0) {
				throw new IllegalArgumentException("裁剪图片的宽高设置不能小于0");
			}

			int originalWidth = bitmap.getWidth();
			int originalHeight = bitmap.getHeight();

			// A bitmap with zero width or height yields null rather than a division by zero.
			if (originalWidth > 0 && originalHeight > 0) {
				// 缩放
				Matrix matrix = new Matrix();
				// Same independent x/y stretch as scaleBitmap, so aspect ratio is not kept.
				float scaleWidth = ((float) width) / originalWidth;
				float scaleHeight = ((float) height) / originalHeight;
				matrix.postScale(scaleWidth, scaleHeight);

				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
			}
		}

		return scaledBitmap;
	}

	/**
	 * 二进制数据还原为Bitmap
	 * 
	 * @param imgData
	 * @return
	 */
	public static Bitmap bytesToBitmap(byte[] imgData) {

		Bitmap bitmap = null;
		try {
			// A null array throws NullPointerException here, which the outer catch logs, so null
			// input returns null; an empty array also returns null.
			if (imgData.length != 0) {
				try {
					// OutOfMemoryError is an Error, not an Exception, so it needs this inner
					// catch; the outer one would not see it.
					bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
				} catch (OutOfMemoryError e) {
					Log.exception(e);
				}
			}
		} catch (Exception e1) {
			Log.exception(e1);
		}
		return bitmap;
	}

	/**
	 * 二进制数据还原为Drawable
	 * 
	 * @param imgData
	 * @return
	 */
	public static Drawable bytesToDrawable(byte[] imgData) {

		Drawable d = null;
		try {
			if (imgData.length != 0) {
				// createFromStream returns null when the bytes are not a decodable image.
				d = Drawable.createFromStream(new ByteArrayInputStream(imgData), null);
			}
		} catch (Exception e1) {
			Log.exception(e1);
		}
		return d;
	}

	/**
	 * BITMAP数据转换为字节流
	 * 
	 * @param bmp
	 * @param needRecycle
	 * @param format
	 *            格式
	 * @return
	 */
	public static byte[] compressToBytes(Bitmap bmp, Bitmap.CompressFormat format, boolean needRecycle) {

		// Quality 100 matters only for lossy formats such as JPEG and WEBP; PNG ignores it.
		ByteArrayOutputStream output = null;
		byte[] result = null;
		try {
			output = new ByteArrayOutputStream();
			bmp.compress(format, 100, output);
			result = output.toByteArray();
			// Recycling comes after toByteArray, so the bytes are already copied, and bmp must not
			// be used afterward. If compress throws, the bitmap is not recycled and null is
			// returned.
			if (needRecycle) {
				bmp.recycle();
			}

		} catch (Exception e) {
			Log.exception(e);
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its data.
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					Log.exception(e);
				}
			}
		}

		return result;
	}

	/**
	 * 将Bitmap对象转为PNG字节数据
	 * 
	 * @param bitmap
	 * @return
	 */
	public static byte[] bitmapToPngBytes(Bitmap bitmap) {

		// Capacity estimate of 4 bytes per pixel, as in drawableToBytes.
		int size = 4 * bitmap.getWidth() * bitmap.getHeight();
		ByteArrayOutputStream output = new ByteArrayOutputStream(size);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			output.close();
			// toByteArray still works after close, since closing a ByteArrayOutputStream keeps its
			// buffer. The catch covers the IOException that flush and close declare.
			return output.toByteArray();
		} catch (IOException e) {
			Log.error("Favorite", "Could not write icon");
			return null;
		}
	}

	/**
	 * 图片变灰
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {

		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		// RGB_565 has no alpha channel, so transparent areas of the source come out black.
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();

		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel to a luminance-weighted gray, keeping its brightness.
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		
		c.drawBitmap(bitmap, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * 获得圆形图片<br>
	 * 
	 * 该方法会在超出原圆边界的地方裁剪图像<br>
	 * 
	 * 该方法在截取最大内圆成为圆形图片的基础上使用
	 * 
	 * @param bitmap
	 * @return
	 */
	public static Bitmap cropToCircle(Bitmap bitmap) {

		Bitmap output = null;
		if (bitmap == null) {
			return output;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		float left = 0;
		float right = 0;
		float bottom = 0;
		float top = 0;
		float radius = 0;

		// Portrait or square images use the top width x width square, landscape ones the centered
		// height x height square. E.g. 300x200 gives left 50, right 250, a 200x200 output and
		// radius 100.
		if (width <= height) {
			// 当宽小于等于高时
			right = width;
			bottom = width;

			radius = width / 2;
		} else {
			// 当宽大于高时
			left = (width - height) / 2;
			right = width - left;
			bottom = height;
			top = 0;

			radius = height / 2;
		}

		// 创建正方形的输出位图
		output = Bitmap.createBitmap((int) bottom, (int) bottom, Bitmap.Config.ARGB_4444);

		// bottom equals the chosen square's side in both branches, so it also sets the output
		// size.
		final Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();

		// 原图截取区域
		final Rect srcRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

		// 目标绘制区域
		final Rect desRect = new Rect((int) 0, (int) 0, (int) bottom, (int) bottom);

		final RectF rectF = new RectF(desRect);

		paint.setAntiAlias(true);
		// Clearing to transparent keeps everything outside the circle transparent.
		canvas.drawARGB(0, 0, 0, 0);
		// 设置颜色
		paint.setColor(0xff424242);

		// 画圆
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// The rounded rectangle drawn above, with a corner radius of half its side, is a circle.
		// SRC_IN keeps source pixels only where that circle was painted, so the mask colour itself
		// never shows.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// Scales the source square into the output, clipped to the circle by SRC_IN.
		canvas.drawBitmap(bitmap, srcRect, desRect, paint);

		return output;
	}

	/**
	 * 圆角
	 * @param bitmap 图片
	 * @param pixels 角的弧度
	 * @return
	 */
	public static Bitmap roundCorners(Bitmap bitmap, int pixels) {

		// Same mask-then-SRC_IN compositing as cropToCircle, but over the whole image with corner
		// radius pixels; ARGB_4444 keeps the cut corners transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect mRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF mRectF = new RectF(mRect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(mRectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, mRect, mRect, paint);

		return output;
	}

	/**
	 * 覆盖上角
	 * 
	 * @param b1
	 *            底图
	 * @param b2
	 *            上图
	 * @return
	 */
	public static Bitmap overlayCorner(Bitmap b1, Bitmap b2) {

		Bitmap bitmap = null;

		if (b1 != null) {
			// b1 sets the output size and must be non-null, and so must b2.
			int w = b1.getWidth();
			int h = b1.getHeight();

			// b2 is drawn with its bottom-right corner 5 pixels past b1's, so a 5-pixel strip of
			// b2 is cut off. E.g. 100x100 under 30x30 places b2 at (75,75).
			int w2 = b2.getWidth();
			int h2 = b2.getHeight();

			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

			Canvas c = new Canvas(bitmap);
			c.drawBitmap(b1, 0, 0, null);
			c.drawBitmap(b2, w - w2 + 5, h - h2 + 5, null);
			c.save(Canvas.ALL_SAVE_FLAG);
			c.restore();
		}

		return bitmap;
	}

	/**
	 * 覆盖缩放
	 * 
	 * @param b1
	 *            底图
	 * @param b2
	 *            上图
	 * @return
	 */
	public static Bitmap overlayScaled(Bitmap b1, Bitmap b2) {

		Bitmap bitmap = null;

		if (b1 != null) {
			int w = b1.getWidth();
			int h = b1.getHeight();

			// b2 must be non-null; it is stretched to b1's size, so wherever b2 is opaque it hides
			// b1.
			b2 = BitmapUtils.scaleIfValid(b2, w, h);

			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);

			Canvas c = new Canvas(bitmap);
			c.drawBitmap(b1, 0, 0, null);
			c.drawBitmap(b2, 0, 0, null);
			c.save(Canvas.ALL_SAVE_FLAG);
			c.restore();
		}

		return bitmap;
	}

	/**
	 * 释放Bitmap
	 * 
	 * @param b
	 */
	public static void recycleBitmap(Bitmap b) {

		try {
			// Already-recycled bitmaps are skipped, so repeated calls do nothing further; any
			// exception is swallowed.
			if (b != null && !b.isRecycled()) {
				Log.debug(TAG, "Bitmap释放" + b.toString());
				b.recycle();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 释放一组Bitmap
	 * 
	 * @param bs
	 */
	public static void recycleBitmaps(Bitmap[] bs) {

		try {
			if (bs != null) {
				// Null and already-recycled entries are skipped, so the array may be partly
				// filled.
				for (Bitmap b : bs) {
					if (b != null && !b.isRecycled()) {
						Log.debug(TAG, "Bitmap释放" + b.toString());
						b.recycle();
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 旋转图片
	 * 
	 * @param bitmap
	 * @param rotate
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {

		// A rotate of 0 or a null bitmap returns the input unchanged. On success the input is
		// recycled and a new bitmap returned, so callers must replace their reference; on
		// OutOfMemoryError the original comes back still usable.
		if (rotate != 0 && bitmap != null) {
			try {
				// 获取宽
				int width = bitmap.getWidth();
				// 获取高度
				int height = bitmap.getHeight();

				// 以图片中心为轴旋转的Matrix
				Matrix matrix = new Matrix();
				// Rotation pivots on the centre, and createBitmap sizes the result to the rotated
				// bounds, so turning 400x300 by 90 degrees yields 300x400.
				matrix.setRotate(rotate, width / 2, height / 2);

				if (!bitmap.isRecycled()) {
					Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}

					bitmap = rotateBitmap;
				}

			} catch (OutOfMemoryError e) {
			}
		}

		return bitmap;
	}

	/**
	 * 获取图片原始角度
	 * 
	 * @param filePath
	 * @return
	 */
	public static int getExifOrientation(String filePath) {
		// Only the three rotation orientations map to degrees. Missing tags, unreadable files,
		// normal and mirrored orientations all give 0, which rotateBitmap treats as no change.
		int degree = 0;
		ExifInterface exif = null;
		try {
			// An unreadable file makes the constructor throw IOException; exif then stays null and
			// 0 is returned.
			exif = new ExifInterface(filePath);
		} catch (IOException ex) {
			Log.exception(ex);
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90 :
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180 :
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270 :
						degree = 270;
						break;
				}
			}
		}
		return degree;
	}
	
}
