/*
 * Loads page images of a comic zip archive into ImageViews through a disk cache of extracted
 * files. Each image name is hashed with MD5 into a cache key. A LoadTask first tries to decode the
 * cached file; on a miss it extracts that entry from the archive into the cache directory under
 * the key and decodes again. One shared instance, made by getInstance and torn down by
 * clearInstance, holds the cache, a listener that supplies the archive password and receives
 * results, and optional progress and error views that the task toggles on the UI thread. preload
 * runs one view-less task over nearby pages, guarded by the loading flag.
 */
package app.preload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.crypto.Digest;
import app.log.Logger2;
import net.lingala.zip4j.exception.ZipException;
import zip.ZipHelper;
import jp.co.obraria.android.comicviewer.model.ComicData;

public class ImageLoader {
    /**
     * NONE means success: handleResult shows the bitmap only for NONE and shows the error view for
     * every other value.
     */
    public enum LoadResult{
    	NONE,
		OUT_OF_MEMORY,
		EXCEPTION,
		CANCELED,
		LOAD_ERR,
	};

    /**
     * Receives each task's result on the UI thread and supplies the password used when extracting
     * from the archive.
     */
    public interface LoadListener{
    	void onLoadResult(LoadResult result);
    	String getZipPassword();
    }

    private static ImageLoader sInstance = null;

    private DiskLruCache diskCache = null;

    /**
     * Used with cachePath by getZipPath to locate the archive.
     */
    int comicId;
	String cachePath;
	private boolean enabled = true;
    boolean compressing = false;
    /**
     * When set, the next task wipes the disk cache before loading and then clears the flag.
     */
    boolean clearOnLoad = false;
    /**
     * True from preload's start until a view-less task finishes or is cancelled; while it is true,
     * preload refuses new work.
     */
    boolean loading = false;
    LoadTask loadTask = null;
    Context context;    
    File cacheDir;
    LoadListener listener;
    View progressView;
    View errorView;

    /**
     * With an ImageView the task serves load(); without one it serves preload(), only fills the
     * cache, and frees the preload slot when done.
     */
    public class LoadTask extends AsyncTask<String, Integer, LoadResult>{
        /**
         * Weak, so a pending task does not keep a detached view alive.
         */
        private WeakReference<ImageView> imageViewRef = null;
        /**
         * Last bitmap decoded; with several urls only the final page's bitmap is kept.
         */
        private Bitmap bitmap;
        private String url;

        public LoadTask(){
        	
        }

        public LoadTask(ImageView imageView){
        	this.imageViewRef = new WeakReference<ImageView>(imageView);
        }
    	
    	/**
    	 * Runs on the background thread and checks for cancellation between steps. An unreadable
    	 * page sets LOAD_ERR and the loop goes on, while an error or exception aborts the
    	 * remaining pages. Example: for urls [a, b, c] where only b cannot be decoded, the result
    	 * is LOAD_ERR and bitmap holds c's image.
    	 */
    	protected LoadResult loadBitmaps(String... urls){

			LoadResult lr = LoadResult.NONE;
    		if(isCancelled()){
    			return LoadResult.CANCELED;
    		}
    		// url is set only for a single-url call, so getUrl stays null for multi-page preloads;
    		// handleResult relies on this to decide whether to notify.
    		if(urls.length == 1)
    			url = urls[0];

    		//フラグが立っていれば既存キャッシュをクリア
            if(clearOnLoad && diskCache != null)
            	diskCache.clear();
            clearOnLoad = false;
            //画像ロード

            if(isCancelled()){
    			return LoadResult.CANCELED;
    		}
            for(String pageUrl : urls){
        		if(isCancelled()){
        			return LoadResult.CANCELED;
        		}

                try
                {
                	Bitmap bm = loadFromCache(pageUrl);

                	if(bm == null){
                		// Extracts the entry into the cache directory; the second loadFromCache
                		// then finds the file through get's on-disk lookup and registers it.
                		downloadToCache(pageUrl);
                		if(isCancelled()){
                			return LoadResult.CANCELED;
                		}
                		bm = loadFromCache(pageUrl);
                		if(bm == null)
                			lr = LoadResult.LOAD_ERR;
                	}
                	
                	if(isCancelled()){
            			return LoadResult.CANCELED;
            		}
                	bitmap = bm;
                	Logger2.log("loaded bitmap... ="+pageUrl);
                } catch (OutOfMemoryError e) {
                	Logger2.log("OutOfMemoryError... ="+pageUrl);
                	return LoadResult.OUT_OF_MEMORY;
                } catch (Exception e) {
                	Logger2.log("Exception... ="+pageUrl);
                	e.printStackTrace();
                	return LoadResult.EXCEPTION;
                }
            }
            return lr;
    	}

    	public String getUrl(){
    		return url;
    	}
		@Override
		protected LoadResult doInBackground(String... params) {
			return loadBitmaps(params);
		}
		

    	synchronized ImageView getImageView(){
    		if(imageViewRef != null)
    			return imageViewRef.get();
    		else
    			return null;
    	}

    	/**
    	 * Runs on the UI thread. View-less tasks free the preload slot before the cancel check. A
    	 * single-url result reaches the listener only while its view is alive; a multi-url result
    	 * reaches it whenever a listener is set.
    	 */
    	protected void handleResult(LoadResult result){

            if(imageViewRef == null){
            	loading = false;
            	loadTask = null;    	
            }

            if(isCancelled())
            	return;

    		if(result.equals(LoadResult.NONE)){
                ImageView view = getImageView();        
                
                if(view != null){
                	view.setImageBitmap(bitmap);
                }
            }else if(result.equals(LoadResult.OUT_OF_MEMORY)){
            	if(errorView != null)
            		errorView.setVisibility(View.VISIBLE);
            }else {
            	if(errorView != null)
            		errorView.setVisibility(View.VISIBLE);
            }

            if(progressView != null)
            	progressView.setVisibility(View.INVISIBLE);

			if(listener != null) {
				if(getUrl() != null){
					if(getImageView() != null){
						listener.onLoadResult(result);
					}                   
				}else{
					listener.onLoadResult(result);
				}
			}
        }
		
        @Override
        protected void onPreExecute(){
            ImageView view = getImageView();
            if(view != null && progressView != null)
            	progressView.setVisibility(View.VISIBLE);
        }
		
		@Override
        protected void onPostExecute(LoadResult result) {
			handleResult(result);
        }
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			if(imageViewRef == null){
				loadTask = null;
				loading = false;
			}
		}
    }

    private ImageLoader(Context context){

    	this.context = context;
    	
        // A 10 MB cache under "cache_lru"; diskCache stays null when open refuses the directory.
        cacheDir = DiskLruCache.getDiskCacheDir(context.getApplicationContext(), "cache_lru");            
        diskCache = DiskLruCache.open(cacheDir, 1024*1024*10);
    }

    /**
     * Drops the context and views, cancels a running preload, and discards the cache object; files
     * already on disk are kept.
     */
    private void release(){
    	context = null;
    	errorView = null;
    	progressView = null;
    	listener = null;
    	cacheDir = null;
    	if(loading && loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED){
    		loadTask.cancel(true);
    		loadTask = null;
    	}        	
    	diskCache = null;
    }

	private BitmapFactory.Options createDecodeOptions(){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = 320;
		// RGB_565 stores two bytes per pixel instead of four, halving bitmap memory.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return options;
	}
	
	private Bitmap loadFromCache(String url){
		Bitmap bitmap = null;
		// The MD5 of the image name is also the file name that downloadToCache extracts to, so
		// both sides find the same file.
		String key = Digest.hash("MD5", url);
		bitmap = diskCache.get(key, createDecodeOptions());

    	return bitmap;

	}
    
    /**
     * The first caller's context is kept for the instance's lifetime; contexts passed later are
     * ignored.
     */
    public synchronized static ImageLoader getInstance(Context context) {
        if (sInstance == null) {
        	sInstance = new ImageLoader(context);
        }
        return sInstance;
    }

    public static synchronized void clearInstance(){
    	if(sInstance != null){
    		sInstance.release();
    	}
    	sInstance = null;
    }
	
	/**
	 * Each call starts its own task that is not stored in loadTask, so cancelPreload does not stop
	 * it.
	 */
	public LoadTask load(ImageView imageView, String url){
        LoadTask task = new LoadTask(imageView);
        task.url = url;
        task.execute(url);
        return task;
	}
    
    /**
     * Loads from three pages before to two pages after currentPos, clamped to the array. Example:
     * with 10 urls, position 5 loads indices 2 to 7, position 0 loads 0 to 2, and position 9 loads
     * 6 to 9.
     */
    public boolean preload(String[] urls, int currentPos){
    	if(loading)
    		return false;
        loadTask = new LoadTask();
		int start = (currentPos-3) >= 0 ? currentPos-3 : 0;
		int end = (currentPos+3) < urls.length ? currentPos+3 : urls.length;
    	String[] preLoadTargets = Arrays.copyOfRange(urls, start, end);

        loading = true;
        loadTask.execute(preLoadTargets);
        return true;
    }
    /**
     * Cancels only an unfinished, uncancelled preload; loading is reset afterwards by onCancelled.
     */
    public void cancelPreload(){
    	if(loading && loadTask != null && 
    			!loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED){
			loadTask.cancel(true);
			loadTask = null;    		
    	}
    }
    
	/**
	 * The loader then has no cache object until a new instance is created.
	 */
	public void clearDiskCache(){
    	if(diskCache != null)
    		diskCache.clear();
    	diskCache = null;
	} 

	public String getCachePath(String key){
		return DiskLruCache.getFilePath(cacheDir, key);
	}
	
	/**
	 * Uses the path from setComicData when one was given; otherwise it uses the app cache
	 * directory plus "<comicId>.zip" and remembers it.
	 */
	public String getZipPath(){
		if(cachePath == null)
			cachePath = context.getCacheDir()+File.separator+comicId+".zip";
		return cachePath;
	}
	
	public boolean isEnabled(){
		return enabled;
	}

    /**
     * Keeps archive entries whose names end in ".jpg" (case-sensitive), sorted by name; a
     * ZipException returns the names collected so far, which may be none.
     */
    public ArrayList listJpgFiles()
    {
    	Logger2.log("=====listJpgFiles in Zipfile=====");
    	ArrayList<String> files = new ArrayList<String>();
    	
       	ZipHelper zh = new ZipHelper();
       	if(listener != null)
       		zh.setHost(listener.getZipPassword());
       	ArrayList<String> list;
		try {
			list = (ArrayList<String>) zh.listFileNames(this.getZipPath());
			for(String name : list)
	           	if(name.endsWith(".jpg"))
	           		files.add(name);
		} catch (ZipException e) {
			e.printStackTrace();
		}
       	
    	Collections.sort(files);
    	return files;
    }
    
    public void setComicData(ComicData data){
    	comicId = data.id;
    	cachePath = data.cashPath;
    	
    }
    
	public void setClearOnLoad(boolean clearOnLoad){
		this.clearOnLoad = clearOnLoad;
	}
	
	public synchronized void setEnabled(boolean enabled){
		this.enabled = enabled;
	}


	public void setListener(LoadListener listener) {
		this.listener = listener;
	}
	

	/**
	 * Extracts one named entry from the archive into the cache directory under its MD5 key; it
	 * does nothing if that file already exists or there is no cache directory.
	 */
	public void downloadToCache(String imgName){
		
		String key = Digest.hash("MD5", imgName);
		String cachePath = getCachePath(key);

    	if(cachePath == null){
    		return;
    	}
		File cache = new File(cachePath);
		if(cache.exists()){
			return;
		}else{
			ZipHelper zh = new ZipHelper();
	       	if(listener != null) 
	       		zh.setHost(listener.getZipPassword());
			zh.unzipFile(getZipPath(), cacheDir.getAbsolutePath(), imgName, key);			
		}
    }
}
