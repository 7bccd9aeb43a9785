/*
 * Decodes images into Bitmaps from file paths, asset paths and Android resources, and derives new
 * bitmaps by rotating, scaling, rounding corners or cropping. The sampled decoders run two passes
 * on one Options object: a bounds-only pass fills outWidth/outHeight, calculateInSampleSize turns
 * that size into a subsampling factor, and a second pass decodes the pixels. Most methods catch
 * their own failures and return null rather than throwing, so each result needs a null check.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	/**
	 * Both prefixes are stripped and the rest is opened through the AssetManager, so
	 * "/res/raw/a.png" opens the asset "a.png" just as "/assets/a.png" does.
	 */
	public final static String RAW_PREFIX = "/res/raw/";
	public final static String ASSETS_PREFIX = "/assets/";

	private BitmapLoader() {
	}

	private static BitmapLoader instance;

	/**
	 * Returns the one shared loader, creating it on first use; the loader keeps no per-call state,
	 * so every caller can share it.
	 */
	public static BitmapLoader getInstance() {
		if (instance == null) {
			synchronized (BitmapLoader.class) {
				instance = new BitmapLoader();
			}
		}
		return instance;
	}

	/**
	 * 自适应各种路径的bitmap加载 Assets raw local ...
	 */
	public Bitmap decodeFromPath(String path, Options options) {
		InputStream is = null;
		try {
			// An existing file wins over prefix matching, so a real file whose path begins with a
			// prefix is still read from disk.
			if (!TextUtils.isEmpty(path) && FILE.isExist(path)) {
				return decodeFile(path, options);
			} else {
				// A path that is neither an existing file nor prefixed leaves is null, and the
				// method returns null.
				if (path.startsWith(BitmapLoader.RAW_PREFIX)) {
					is = APP.getAppContext().getAssets().open(path.substring(BitmapLoader.RAW_PREFIX.length(), path.length()));
				} else if (path.startsWith(BitmapLoader.ASSETS_PREFIX)) {
					is = APP.getAppContext().getAssets().open(path.substring(BitmapLoader.ASSETS_PREFIX.length(), path.length()));
				}
				Bitmap bitmap = null;
				if (is != null) {
					bitmap = BitmapFactory.decodeStream(is, null, options);
				}

				return bitmap;
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError error) {
			LOG.E("LOG", "decodeSampledBitmapFromResource内存溢出，如果频繁出现这个情况 可以尝试配置增加内存缓存大小");
		} finally {
			// Runs after the returns above too, so the asset stream is closed whether decoding
			// finished, failed or ran out of memory.
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					LOG.e(e);
				}
		}
		return null;
	}

	/***********************************************************************************************
	 * File
	 **********************************************************************************************/
	/**
	 * 以最省内存的方式读取本地资源的图片
	 */
	public Bitmap decodeSampledBitmap(String pathName, int dstWidth, int dstHeight) {
		// Bounds-only pass: no pixel memory is allocated, only the source width and height are
		// filled in.
		Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		bounds.inPurgeable = true;
		Options options = readBounds(pathName, bounds);
		// 计算inSampleSize
		options.inSampleSize = calculateInSampleSize(options, dstWidth, dstHeight);
		// Must be cleared before the second pass, because a bounds-only decode returns no bitmap.
		options.inJustDecodeBounds = false;
		return decodeFile(pathName, options);
	}

	public Bitmap decodeBitmap(String pathName) {
		return decodeFile(pathName, null);
	}

	/**
	 * Starts from the ratio of the shorter source side to its requested side, then raises the
	 * factor until the decoded pixel count is at most twice the requested count. Example:
	 * 4000x3000 to 800x600 gives round(3000/600)=5, and 12,000,000/25=480,000 is within
	 * 800*600*2=960,000, so 5 is returned. A rounded factor of 0 is lifted by the loop, since the
	 * float division by zero gives Infinity. A source within the request on both sides keeps 1.
	 */
	public int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		int multi = 2; // 允许的像素数为目标像素数的倍数
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
			float hw = width * height;
			float fw = reqWidth * reqHeight * multi;
			while (hw / (inSampleSize * inSampleSize) > fw) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	/**
	 * 读取图片尺寸
	 */
	public Options readBounds(String pathName, Options options) {
		try {
			// Forces a bounds-only decode whatever the caller set, and the same options object is
			// returned so the size can be read from it.
			options.inJustDecodeBounds = true;
			InputStream f = null;
			// Only the raw prefix is mapped to assets here; every other path, including
			// "/assets/..." ones, is opened as a file.
			if (pathName.startsWith(RAW_PREFIX)) {
				f = APP.getAppContext().getAssets().open(pathName.substring(RAW_PREFIX.length(), pathName.length()));
			} else {
				f = new FileInputStream(pathName);
			}
			BitmapFactory.decodeStream(f, null, options);
			f.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError error) {
		}

		return options;
	}

	/**
	 * 根据pathName打开解析为bitmap
	 * 
	 * @return 失败时返回null
	 */
	public Bitmap decodeFile(String pathName, Options options) {
		// Opens the path strictly as a file; null options decode at full size, and the finally
		// block closes the stream after the successful return as well.
		InputStream f = null;
		Bitmap bitmap = null;
		try {
			f = new FileInputStream(pathName);
			bitmap = BitmapFactory.decodeStream(f, null, options);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (OutOfMemoryError error) {
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Takes ownership of io: it is closed before returning whether or not decoding succeeded, so
	 * callers must not reuse it.
	 */
	public Bitmap decodeStream(InputStream io, Options options) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(io, null, options);
		} catch (OutOfMemoryError error) {
			bitmap = null;
		} finally {
			if (io != null) {
				try {
					io.close();
				} catch (Exception e) {
				}
			}
		}
		return bitmap;
	}

	/*********************************************************************************************
	 * Resource
	 *********************************************************************************************/
	public Bitmap decodeSampledResource(Context ct, int resId, int reqWidth, int reqHeight) {
		return decodeSampledResource(ct.getResources(), resId, reqWidth, reqHeight);
	}

	public Bitmap decodeResource(Context ct, int resId, Options options) {
		return decodeResource(ct.getResources(), resId, options);
	}

	public Bitmap decodeResource(Context ct, int resId) {
		return decodeResource(ct.getResources(), resId);
	}

	/**
	 * 从资源文件中创建Bitmap 并缩放至规定的尺寸 从而省内存
	 */
	public Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
		try {
			// 只解析图片尺寸 而不分配像素内存
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			BitmapFactory.decodeResource(res, resId, options);

			// 从options中获取图片的真实宽高，将其和目标宽高做比较，得出BitmapFactory.Option
			// 的inSampleSize的参数，这样我们就得到了一张缩放后的图片。
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

			// The options now carry the computed factor, so this pass allocates only the
			// subsampled bitmap.
			return decodeResource(res, resId, options);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 从resource文件夹，生成某一个bitmap
	 * 
	 * @return 失败时返回null
	 */
	public Bitmap decodeResource(Resources res, int resId) {
		return decodeResource(res, resId, null);
	}

	public Bitmap decodeResource(Resources res, int resId, Options options) {
		try {
			// Both errors and exceptions become null, so an OutOfMemoryError on a large resource
			// does not escape to the caller.
			return BitmapFactory.decodeResource(res, resId, options);
		} catch (OutOfMemoryError | Exception e) {
			return null;
		}
	}

	/***************************************** Bitmap 操作方法***************************************************/
	public Bitmap rotate(Bitmap bitmap, float degrees) {
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// createBitmap with a rotation matrix sizes the result to the rotated bounds, so 90
			// degrees on a 300x200 bitmap yields 200x300; filtering smooths angles that are not
			// right angles.
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees); // 旋转degrees度
			// 创建新图
			return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		} catch (Exception e) {
			return null;
		}
	}

	public Bitmap scale(Bitmap bitmap, int w, int h) {
		try {
			int width_ = bitmap.getWidth();
			int height_ = bitmap.getHeight();
			// 获取需要转换的宽高与原宽高的比例
			float widthScale = w / (float) width_;
			// Each axis is scaled on its own: 200x100 to 100x100 gives 0.5 and 1.0, so the aspect
			// ratio is not kept.
			float heightScale = h / (float) height_;
			Matrix matrix = new Matrix();
			matrix.postScale(widthScale, heightScale); // 长和宽放大缩小的比例
			return Bitmap.createBitmap(bitmap, 0, 0, width_, height_, matrix, true);
		} catch (Exception e) {
			return null;
		}
	}

	public Bitmap drawableToBitmap(Drawable drawable) {
		try {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			// A drawable without an intrinsic size reports -1, which makes createBitmap throw and
			// this method return null. Opaque drawables use RGB_565, which has no alpha and half
			// the bytes per pixel.
			Bitmap bitmap = Bitmap.createBitmap(width, height,
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(canvas);
			return bitmap;
		} catch (Exception e) {
		}
		return null;
	}

	public Bitmap toRoundedCorners(Bitmap bitmap, float radius) {
		Bitmap output = null;
		try {
			// ARGB_8888 is required so the cut-off corners can stay transparent.
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			int color = 0xff424242;
			Paint paint = new Paint();
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Clears the new canvas to fully transparent before the mask is drawn.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, radius, radius, paint);

			// The rounded rectangle acts as a mask: SRC_IN keeps the source bitmap's pixels only
			// where the mask was drawn, so everything outside the rounded corners stays
			// transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			return null;
		}
		return output;
	}

	/** 将源图像裁剪为正方形，再截取居中的 9:16 区域 */
	public Bitmap cropToWidescreen(Bitmap src) {

		if (src == null || src.isRecycled()) {
			return null;
		}
		try {
			int width = src.getWidth(); // 得到图片的宽，高
			int height = src.getHeight();
			// The square side becomes the shorter dimension, and the square is taken from the
			// top-left corner.
			if (width > height) {
				width = height;
			}

			Bitmap crop = Bitmap.createBitmap(src, 0, 0, width, width);
			int w = 9;
			int h = 16;
			// Example: a 1080x1920 source gives a 1080 square, a strip width of 1080*9/16=607.5
			// truncated to 607, and startX=(1080-607.5)/2=236.25 truncated to 236.
			int startX = (int) ((width - (width * w * 1.0f / h)) / 2);
			Bitmap cropWidescreen = Bitmap.createBitmap(crop, startX, 0, (int) (width * w * 1.0f / h), width);
			// createBitmap may hand back src itself when the square covers it entirely, so
			// recycling is skipped then to leave the caller's bitmap usable.
			if (crop != src && !crop.isRecycled()) {
				crop.recycle();
			}
			return cropWidescreen;
		} catch (Exception e) {
			Log.e("log", e.getMessage());
			return null;
		}

	}

}
