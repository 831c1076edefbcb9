package com.draratro.pwsmanager.thumnail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.draratro.pwsmanager.R;
import com.draratro.pwsmanager.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads thumbnails on one background thread. It tries the memory map first, then the disk cache
 * file, then the url as a local path, and finally a download from folderPath.
 */
public class ThumbnailsLoader {

	// Read on the UI thread, filled by the loader thread and cleared by clearCache's thread.
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	ArrayList<ImageView> imageList = new ArrayList<ImageView>();
	ArrayList<String> urlList = new ArrayList<String>();

	private File cacheDir;
	PhotosQueue photosQueue = new PhotosQueue();
	public boolean stopThreads = false;
	public PhotosLoader photoLoaderThread = new PhotosLoader();
	public int REQUIRED_SIZE = Utilities.THUMBNAIL_SIZE;
	private String lastVisibleUrl;
	private String folderPath;
	final int stub_id = R.drawable.m_a_object_list_photo_icon;

	public ThumbnailsLoader(Context context, String folderPath) {
		// Make background thread low priority, to avoid affecting UI
		// performance
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.folderPath = folderPath;

		// Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Utilities.MOSRA_THUMBNAILS);
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();

	}

	public void DisplayImage(String url, final Activity activity, ImageView imageView) {

		lastVisibleUrl = url;
		urlList.add(url);
		imageList.add(imageView);

		// The whole memory map is cleared once the disk cache folder exceeds 50 MB or more than 50
		// entries are held. The clear runs on its own thread.
		if ((cacheDir.exists() && Utilities.folderSizebyMB(cacheDir) > 50) || cache.size() > 50) {
			clearCache();
			Log.i("ThumbnailsLoader", "cache > 50MB");
		}

		// A null entry counts as a miss, so a failed load is queued again. The bitmap is read once,
		// as clearCache may empty the map meanwhile.
		Bitmap b = cache.get(url);
		if (b != null) {

			System.out.println("url=" + url + " width=" + b.getWidth() + " height=" + b.getHeight());
			// Bitmaps within REQUIRED_SIZE are stretched to fill the view. Larger ones are centred
			// without scaling.
			if (b.getWidth() <= REQUIRED_SIZE && b.getHeight() <= REQUIRED_SIZE)
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			else
				imageView.setScaleType(ImageView.ScaleType.CENTER);

			imageView.setImageBitmap(b);

		} else {

			queuePhoto(url, activity, imageView);
			imageView.setImageResource(stub_id);

		}

	}

	private void queuePhoto(String url, Activity activity, ImageView imageView) {

		// Drops pending requests for this view so a reused view loads only its latest url.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView);
		synchronized (photosQueue.photosToLoad) {

			// A stack, so the most recently requested image is loaded first.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();

	}

	private Bitmap getBitmap(String url) {

		// I identify images by hashcode. Not a perfect solution, good for the
		// demo.
		String hashCodeName = String.valueOf(url.hashCode());

		File cacheFile = new File(cacheDir, hashCodeName);

		Bitmap b = null;
		// from SD cache
		if (cacheFile.exists()) {
			// Files over 1,000,000 bytes are shrunk in place before decoding.
			if (cacheFile.length() > 1000000)
				Utilities.decreaseImage(cacheFile);
			b = decodeFile(cacheFile);
			if (b != null) {
				return b;
			}
		}

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			Bitmap bitmap = null;
			File localFile = null;
			// from local
			localFile = new File(url);
			if (localFile.exists()) {
				InputStream is = null;
				// Large local files are copied into the cache and shrunk there, leaving the
				// original file unchanged.
				if (localFile.length() > 1000000) {

					Utilities.copyInternal(localFile, cacheFile);
					Utilities.decreaseImage(cacheFile);
					is = new FileInputStream(cacheFile);
					bitmap = decodeFile(cacheFile);
				} else {
					is = new FileInputStream(localFile);
					bitmap = decodeFile(localFile);
				}
				inputStream = is;
			} else {
				// from the device
				String encodedURL = URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1, url.length()), "UTF-8");
				encodedURL = encodedURL.replace("+", "%20");
				Log.i(ThumbnailsLoader.class.getSimpleName(), "thumb: " + folderPath + "/" + encodedURL);
				inputStream = (InputStream) Utilities.getMethod(folderPath + "/" + encodedURL).get("inputStream");

				// The download is written to the cache file first, so later calls read it from
				// disk.
				outputStream = new FileOutputStream(cacheFile);
				// save to local storage
				CopyStream(inputStream, outputStream);
				// save to cache
				bitmap = decodeFile(cacheFile);
			}

			return bitmap;

		} catch (Exception ex) {
			ex.printStackTrace();
			// A download or copy that broke off leaves no partial cache file behind.
			cacheFile.delete();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = is.read(bytes, 0, buffer_size);
			if (count == -1)
				break;
			os.write(bytes, 0, count);
		}
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f) {
		System.out.println("decodeFile");
		Bitmap b = null;

		// When the memory check fails, the pending queue is emptied and the loader stops after its
		// current item. This call then returns null.
		if (!Utilities.checkFreeMemory()) {
			stopThreads = true;
			stopQueue();
			return b;
		}

		try {

			if (f.length() > 1000000) {
				Utilities.decreaseImage(f);

			}
			// Decode bitmap bounds only
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, options);
			in.close();

			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			int factor = 1;
			// Decode with inSampleSize
			if (REQUIRED_SIZE < 30)
				REQUIRED_SIZE = 30;

			System.out.println("width_tmp=" + width_tmp + " height_tmp=" + height_tmp);
			// Halves while both halves still exceed REQUIRED_SIZE. For example, 1600x1200 at 100
			// goes to 800x600, 400x300 and 200x150, then stops with factor 8.
			while (true) {
				if ((width_tmp / 2 <= REQUIRED_SIZE || height_tmp / 2 <= REQUIRED_SIZE)) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				factor *= 2;
			}
			System.out.println("width_tmp=" + width_tmp + " height_tmp=" + height_tmp + " scale=" + factor);
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
			decodeOptions.inSampleSize = factor;
			in = new FileInputStream(f);
			b = Utilities.rotateImage(f.getAbsolutePath(), BitmapFactory.decodeStream(in, null, decodeOptions));
			in.close();

			return b;
		} catch (IOException e) {
		}
		return null;
	}

	// Task for the queue
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;

		public PhotoToLoad(String u, ImageView i) {

			url = u;
			imageView = i;

		}
	}

	class PhotosQueue {

		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView view) {

			// The index advances only when nothing was removed, so adjacent matches are not
			// skipped. The loader thread pops under the same lock.
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {

					if (photosToLoad.get(j).imageView == view)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}

	}

	public void stopThread() {

		photoLoaderThread.interrupt();

	}

	public void clearCache() {

		new Thread(new Runnable() {

			@Override
			public void run() {
				cache.clear();
			}
		}).start();
	}

	public void stopQueue() {
		System.out.println("stop thumbnail loader");
		photosQueue.photosToLoad.clear();
	}

	public void setRequiredSize(int requiredSize) {
		REQUIRED_SIZE = requiredSize;
	}

	class PhotosLoader extends Thread {

		@Override
		public void run() {

			try {
				while (true) {

					Log.i("ThumbnailsLoader", "start thread");
					// thread waits until there are any images to load in the
					// queue
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							// a Clean or stopQueue may have emptied the stack since the check
							if (photosQueue.photosToLoad.size() == 0)
								continue;
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.url);
						// Null results are cached too, and DisplayImage treats them as misses.
						cache.put(photoToLoad.url, bmp);

						BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
						// The view's context must be an Activity to post back to the UI thread.
						Activity a = (Activity) photoToLoad.imageView.getContext();
						a.runOnUiThread(bd);
					}
					// An interrupt during wait exits through InterruptedException. Otherwise the
					// flags are checked after each item.
					if (Thread.interrupted())
						break;
					if (stopThreads)
						break;
					Log.i("ThumbnailsLoader", "stop thread");
				}
			} catch (InterruptedException e) {
			}

		}
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {

			bitmap = b;
			imageView = i;
		}

		@Override
		public void run() {

			Log.i("ThumbnailsLoader", "Tag:" + imageView.getTag() + "\n url: " + lastVisibleUrl);
			// Views tagged "non" are left untouched. The tag must not be null here.
			if (!imageView.getTag().equals("non")) {
				if (bitmap != null) {
					// Uses a fixed 112 px threshold here, not REQUIRED_SIZE.
					if (bitmap.getWidth() < 112 && bitmap.getHeight() < 112)
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					else
						imageView.setScaleType(ImageView.ScaleType.CENTER);
					imageView.setImageBitmap(bitmap);
				} else
					imageView.setImageResource(stub_id);
			}

		}
	}
}
