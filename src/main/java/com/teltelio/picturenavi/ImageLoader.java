/*
 * Loads MediaStore image thumbnails into ImageViews off the UI thread. displayImage records which
 * id each view should show and answers from the memory cache when it can. Otherwise it shows a
 * placeholder and queues a PhotosLoader. The worker fetches and scales the thumbnail, caches it,
 * and posts a BitmapDisplayer to the UI thread. Both check the view-to-id map first, so a view
 * rebound to another id never receives a stale bitmap.
 */
package com.teltelio.picturenavi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.teltelio.android.map.R;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {
    private MemoryCache memoryCache =new MemoryCache();
    /**
     * Holds the latest requested id per view. Weak keys let discarded views be collected, and the
     * synchronized wrapper is needed because workers read it while the UI thread writes.
     */
    private Map<ImageView, String> imageViews =Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private ExecutorService executorService =null;
    private Context ctx =null; 
    private static final int WIDTH =67; 
    private static final int HEIGHT =53; 
    
    public ImageLoader(Context context){
    	// Five fixed workers with an unbounded queue, so extra requests wait rather than being
    	// rejected; idle core threads end after 60 seconds.
    	ThreadPoolExecutor pool =new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    	pool.allowCoreThreadTimeOut(true);
    	executorService=pool;
    	ctx =context; 
    }
    final int stub_id =R.drawable.load_image;
    public void displayImage(String imgID, ImageView imageView)
    {
        // Registered before the cache lookup so that any in-flight load for this view's previous
        // id is dropped by imageViewReused.
        imageViews.put(imageView, imgID);
        Bitmap bitmap =memoryCache.get(imgID);
        if(bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
        {
            queuePhoto(imgID, imageView);
            imageView.setImageResource(stub_id);
        }
    }
    private void queuePhoto(String imgID, ImageView imageView)
    {
        PhotoToLoad p =new PhotoToLoad(imgID, imageView);
        executorService.submit(new PhotosLoader(p));
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;
        PhotosLoader(PhotoToLoad photoToLoad){
            this.photoToLoad=photoToLoad;
        }
        
        @Override
        public void run() {
            if(imageViewReused(photoToLoad))
                return;
            // Blocking MediaStore query; when no thumbnail exists the result is null, and that
            // null is still passed to the cache.
            Bitmap bmp =getBitmap(photoToLoad.imgID);
            memoryCache.put(photoToLoad.imgID, bmp);
            // Checked again because the view may have been rebound while the thumbnail was
            // loading.
            if(imageViewReused(photoToLoad))
                return;
            BitmapDisplayer bd =new BitmapDisplayer(bmp, photoToLoad);
            // The constructor's Context must be an Activity, because results are posted with
            // runOnUiThread.
            Activity a=(Activity)ctx;
            a.runOnUiThread(bd);
        }
    }
    
    private Bitmap getBitmap(String imgID) 
    { 
    	   // imgID must be a decimal MediaStore image id, since it is parsed with Long.parseLong.
    	   Bitmap bm = MediaStore.Images.Thumbnails. getThumbnail(ctx.getContentResolver(), 
    	     Long.parseLong(imgID),
    	      MediaStore.Images.Thumbnails.MINI_KIND, 
    	      null );
    	   
    	   Bitmap newBit =null; 
    	   int width =WIDTH, height =HEIGHT;  
    	   if (bm != null) 
    	   {  
    	    	newBit = Bitmap.createScaledBitmap(bm, width, height, true);
    	    	// createScaledBitmap may return the source itself when it is already 67x53, so the
    	    	// source is recycled only when a new bitmap was made.
    	    	if (newBit != bm)
    	    		bm.recycle(); 
    	   }   
		   return newBit;  
	  }
    private boolean imageViewReused(PhotoToLoad photoToLoad){
        // A missing entry and a different id both mark this request as stale.
        String tag =imageViews.get(photoToLoad.imageView);
        if(tag ==null ||!tag.equals(photoToLoad.imgID))
            return true;
        return false;
    }

    class BitmapDisplayer implements Runnable{
        Bitmap bitmap;
        PhotoToLoad photoToLoad;
        public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
        public void run(){
        	if(imageViewReused(photoToLoad))
                return;
            if(bitmap!=null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageResource(stub_id);
        }
    }

    public void clearCache() {
        memoryCache.clear();
    }

    private class PhotoToLoad{
        public String imgID;
        public ImageView imageView;
        public PhotoToLoad(String imgID,ImageView index){
            this.imgID=imgID;
            imageView=index;
        }
    }
}
