/*
 * Loads bitmaps from file paths, down-sampled toward a target size, on a single background thread,
 * and keeps them in a memory-bounded LRU cache shared through the singleton instance. loadBitmap
 * returns a cached bitmap at once. On a miss it returns null, decodes on the worker thread, posts
 * the result to the caller's thread through a Handler, and then caches it.
 */
package com.aldelin.sgcp.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    
    private LruCache<String, Bitmap> bitmapCache;
    private ExecutorService executor;
    private static ImageLoader instance = new ImageLoader();
    
    private ImageLoader() {
        executor = Executors.newFixedThreadPool(1);  // 创建单个异步线程

        // The cache budget is one eighth of the heap limit in kilobytes, which matches sizeOf's
        // kilobyte units; a 256 MB limit gives 262144 / 8 = 32768 KB.
        long maxMem = Runtime.getRuntime().maxMemory() / 1024;
        int cacheSize = (int) maxMem / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }
            // Size is in kilobytes: a 1080×1920 ARGB_8888 bitmap has 4320 row bytes, so 4320 ×
            // 1920 / 1024 = 8100 KB.
            protected int bitmapSize(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };

    }
    
    public static ImageLoader getInstance() {
        return instance;
    }
    
    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one, usually the main thread. The callback fires only on a cache miss; a hit is returned
     * directly without it.
     */
    public Bitmap loadBitmap(final String path, final Point screenSize, final LoadCallback callback) {
        Bitmap bitmap = getCachedBitmap(path);
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (callback != null) callback.onBitmapLoaded((Bitmap) msg.obj, path);
            }
        };
        
        if (bitmap == null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = decodeSampledBitmap(path, 
                            screenSize == null ? 0 : screenSize.x, screenSize == null ? 0 : screenSize.y);
                    Message msg = handler.obtainMessage();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                    // The callback is sent before caching, and a decode that yields null still
                    // reaches the callback but is never cached.
                    cacheBitmap(path, bitmap);
                }
            });
        }
        
        return bitmap;
    }
    
    private void cacheBitmap(String key, Bitmap bitmap) {
        if (getCachedBitmap(key) == null) {
            if (bitmap == null) return;
            bitmapCache.put(key, bitmap);
        }
    }
    
    private Bitmap getCachedBitmap(String path) {
        return bitmapCache.get(path);
    }
    
    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  // only decode the image bounds
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);  // Calculate inSampleSize
        options.inJustDecodeBounds = false;  // Decode bitmap with inSampleSize set
        
        Bitmap bitmap = null;
        // An OutOfMemoryError during the full decode yields null instead of being thrown on.
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }
    
    // 通过计算得到缩放比例
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // A zero width or height, as when no screen size is given, turns off scaling. Otherwise
        // the smaller rounded ratio is used: a 4000×3000 image for 1080×1920 gives heightRatio
        // round(1.56)=2 and widthRatio round(3.70)=4, so inSampleSize is 2.
        if (reqWidth == 0 || reqHeight == 0) return 1;
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    public interface LoadCallback {
        public void onBitmapLoaded(Bitmap bitmap, String url);
    }

}
