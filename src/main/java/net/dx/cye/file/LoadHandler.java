/*
 * Applies BitmapLoadTask messages to its views on the handler's thread. Code 1 writes the progress
 * percentage; code 2 hides the loading layout and shows the image view, then either caches and
 * displays the bitmap by position or, for null, shows a toast and the default drawable.
 */
package net.dx.cye.file;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.SoftReference;

import net.dx.groupshare.R;

class LoadHandler extends Handler {
	final ImageLoader.BitmapLoadTask outer;

	LoadHandler(ImageLoader.BitmapLoadTask bmplt) {
		// super() binds the handler to the Looper of the constructing thread, which is where
		// BitmapLoadTask is built.
		super();
		this.outer = bmplt;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			outer.percentText.setText(msg.arg1 + "%");
			break;
		case 2:
			Bitmap bitmap = (Bitmap) msg.obj;
			outer.loadingLayout.setVisibility(View.GONE);
			outer.imageView.setVisibility(View.VISIBLE);
			if (bitmap == null) {
				Toast.makeText(outer.outer.context, "加载图片失败，请单击重新加载", Toast.LENGTH_SHORT).show();
				outer.imageView.setImageResource(R.drawable.default_image);
			} else {
				outer.outer.cacheBitmap(String.valueOf(outer.position), bitmap);
				SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(
						bitmap);
				outer.outer.softBitmaps.put(outer.position, softReference);
				outer.imageView.setImageBitmap(bitmap);
			}
			break;
		default:
			break;
		}

	}
}
