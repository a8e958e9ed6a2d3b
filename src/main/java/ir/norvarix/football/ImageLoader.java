/*
 * Loads images from URLs into ImageViews through a memory cache, a disk cache and the network.
 * display answers from memoryCache at once, or shows the placeholder and queues a LoadTask on a
 * five-thread pool. The task reads the disk file or downloads into it, decodes the image, caches
 * the bitmap in memory and posts a DisplayTask through mainHandler. viewUrls keeps the latest URL
 * for each view, and every stage checks it so that a reused view never gets an older image.
 */
package ir.norvarix.football;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Shared by display and the pool threads, and emptied by clear and after an OutOfMemoryError
     * in loadBitmap.
     */
    private MemoryCache memoryCache = new MemoryCache();
    private DiskCache diskCache;
    private int reqWidth = 0;
    private int reqHeight = 0;
    /**
     * Only the resource-id constructor sets this false, which makes loadBitmap decode at full size
     * instead of calling decodeSampledFile.
     */
    private boolean scaleToSize=true;
    private int placeholderId = R.drawable.news;
    /**
     * Written by display and read on pool threads, hence the synchronized wrapper; weak keys let
     * an entry go once nothing else holds the view.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    ExecutorService executor;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, and DisplayTask runs
     * there, so the loader must be built on the main thread.
     */
    Handler mainHandler = new Handler();

    /**
     * Images keep their full decoded size, and resId is shown while loading and when loading
     * fails.
     */
    public ImageLoader(Context context, int resId) {
        placeholderId = resId;
        scaleToSize = false;
        diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Every image from disk or network ends up exactly width by height, whatever its aspect ratio.
     */
    public ImageLoader(Context context,  int width, int height) {
        reqWidth = width;
        reqHeight = height;
        diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
    }


    /**
     * Two passes over the file. The first reads only the dimensions, the second decodes
     * subsampled, then the result is stretched to reqWidth x reqHeight. A missing or undecodable
     * file returns null.
     */
    private Bitmap decodeSampledFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // Find the correct scale value. It should be the power of 2.
            int reqSize = Math.max(reqWidth, reqHeight);
            // Example: a 1000x800 file with a 100x100 request halves to 500x400, 250x200 and
            // 125x100, then stops because 62 is below 100, giving scale 8.
            int scale = 1;
            int width_tmp = o.outWidth;
            int height_tmp = o.outHeight;
            while (true) {
                // Halving stops as soon as either side would fall below the larger requested
                // dimension.
                if (width_tmp / 2 < reqSize || height_tmp / 2 < reqSize)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            // A partial or corrupt file decodes to null, which sends loadBitmap to the network.
            return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A cache miss also ends here, because the missing file raises FileNotFoundException,
        // which is caught without logging.
        return null;
    }

    /**
     * Runs on a pool thread and returns null on any failure.
     */
    private Bitmap loadBitmap(String url) {

        File f = diskCache.fileFor(url);

        //from disk cache
        Bitmap b=null;
        // decodeFile gives null for a missing or undecodable file, and that null sends the request
        // on to the network.
        if(!scaleToSize) b = BitmapFactory.decodeFile(f.getAbsolutePath());
        else b =decodeSampledFile(f);
        if (b != null) return b;

        //from web
        try {
            Bitmap bitmap = null;
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            // Connecting and each read give up after 30 seconds.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            // The body goes to disk first and is decoded from the file, which fills the disk cache
            // and reuses the same decode path as a cache hit. A broken copy leaves no file behind.
            boolean copied = false;
            try {
                StreamUtils.copyStream(is, os);
                copied = true;
            } finally {
                os.close();
                is.close();
                conn.disconnect();
                if (!copied) f.delete();
            }
            if(!scaleToSize) bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            else bitmap =decodeSampledFile(f);
            return bitmap;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any Throwable yields null, and an OutOfMemoryError also clears the memory cache to
            // release cached bitmaps.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }
        return null;
    }

    /**
     * Example: a row shown with URL A and then rebound to B maps to B, so a pending request for A
     * is stale. A view with no entry also counts as stale.
     */
    private boolean isStale(ImageRequest request) {
        String requestedUrl = viewUrls.get(request.view);

        return requestedUrl == null || !requestedUrl.equals(request.url);
    }

    private void submitLoad(String url, ImageView view) {
        ImageRequest request = new ImageRequest(url, view);
        executor.submit(new LoadTask(request));
    }

    void clear() {
        memoryCache.clear();
        diskCache.clear();
    }

    /**
     * Recording the URL first makes every older pending request for this view stale.
     */
    public void display(String url, ImageView imageView) {

        //save the most recently requested url for this view
        viewUrls.put(imageView, url);

        //check cache
        Bitmap b = memoryCache.get(url);
        if (b != null)
            imageView.setImageBitmap(b);

        else {
            submitLoad(url, imageView);
            // DisplayTask is posted through mainHandler, so when display runs on that thread the
            // placeholder is always set before the loaded bitmap arrives.
            imageView.setImageResource(placeholderId);
        }
    }

    private class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String url, ImageView imageView) {
            this.url = url;
            this.view = imageView;
        }
    }

    private class DisplayTask implements Runnable {
        Bitmap bitmap;
        ImageRequest request;

        public DisplayTask(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            // The view is checked again on the handler thread, because display may have rebound it
            // while this task waited in the queue.
            if (isStale(request)) return;
            if (bitmap != null)
                request.view.setImageBitmap(bitmap);
            else
                request.view.setImageResource(placeholderId);
        }
    }

    private class LoadTask implements Runnable {

        ImageRequest request;

        LoadTask(ImageRequest r) {
            request = r;
        }

        @Override
        public void run() {
            try {
                if (isStale(request)) return;
                Bitmap bmp = loadBitmap(request.url);
                // The bitmap is cached before the second check, so a later display of the same URL
                // hits memory even after this view has moved on.
                memoryCache.put(request.url, bmp);
                if (isStale(request)) return;

                DisplayTask displayTask = new DisplayTask(bmp, request);
                mainHandler.post(displayTask);

            } catch (Throwable th) {
                // Errors are only logged, and the view keeps what it shows, normally the
                // placeholder.
                th.printStackTrace();
            }
        }
    }
}
