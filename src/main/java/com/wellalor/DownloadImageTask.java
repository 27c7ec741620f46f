package com.wellalor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes one image off the UI thread. With a delegate the delegate gets the result
 * (null when the download fails); without one a decoded image is set on the view.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

	public interface DownloadImageDelegate {
		void imageDownloadFinished(ImageView imgView, Bitmap img);
	}

	private final ImageView imageView;
	private final DownloadImageDelegate delegate;

	public DownloadImageTask(ImageView imageView) {
		this(imageView, null);
	}

	public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
		this.imageView = imageView;
		this.delegate = delegate;
	}

	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "Image download failed: " + urls[0]);
			return null;
		}
	}

	protected void onPostExecute(Bitmap img) {
		if (delegate != null) {
			delegate.imageDownloadFinished(imageView, img);
		} else if (img != null) {
			imageView.setImageBitmap(img);
		}
	}
}
