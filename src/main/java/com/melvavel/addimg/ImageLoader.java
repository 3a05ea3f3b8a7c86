package com.melvavel.addimg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvavel.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads local image files into ImageViews on threadCount threads, in request order (FIFO) or
 * newest request first (LIFO), and keeps the bitmaps in an LruCache by path. The first
 * getInstance call fixes the pool. Files are decoded so neither side is over 500 px, the size
 * AddNoteActivity.getimage uploads unscaled, so one cached bitmap serves the grid and the upload.
 */
public class ImageLoader
{
	public enum Type
	{
		FIFO, LIFO
	}

	private static ImageLoader mInstance;
	private LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	private Handler mUIHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type)
	{
		mLruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
		{
			@Override
			protected int sizeOf(String key, Bitmap value)
			{
				return value.getRowBytes() * value.getHeight();
			}
		};
		// LIFO: new tasks go to the head of the deque, where the pool's threads take from.
		BlockingQueue<Runnable> queue = type == Type.FIFO ? new LinkedBlockingQueue<Runnable>()
				: new LinkedBlockingDeque<Runnable>()
				{
					private static final long serialVersionUID = 1L;

					@Override
					public boolean offer(Runnable r)
					{
						return offerFirst(r);
					}
				};
		mThreadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
	}

	public static synchronized ImageLoader getInstance(int threadCount, Type type)
	{
		if (mInstance == null)
		{
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	/**
	 * Shows the cached bitmap at once, else pictures_no until the pool has decoded the file. The
	 * view's tag holds the path it was last bound to, so a reused view never gets a stale image.
	 */
	public void loadImage(final String path, final ImageView imageView)
	{
		imageView.setTag(path);
		Bitmap bm = mLruCache.get(path);
		if (bm != null)
		{
			imageView.setImageBitmap(bm);
			return;
		}
		imageView.setImageResource(R.drawable.pictures_no);
		mThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = getBitmapFromLruCache(path);
				mUIHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (path.equals(imageView.getTag()))
						{
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The cached bitmap of path, decoded and cached first when missing; null when the file cannot
	 * be decoded.
	 */
	public Bitmap getBitmapFromLruCache(String path)
	{
		Bitmap bm = mLruCache.get(path);
		if (bm == null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			while (options.outWidth / options.inSampleSize > 500 || options.outHeight / options.inSampleSize > 500)
			{
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(path, options);
			if (bm != null)
			{
				mLruCache.put(path, bm);
			}
		}
		return bm;
	}
}
