/*
 * Keeps image files in one directory and tracks them in an access-ordered map from key to absolute
 * path, with a running entry count and byte total. open creates the directory if needed and checks
 * that it is writable and has room; the constructor then scans files already on disk into the map
 * and trims. get looks a key up, registers a file that exists on disk but is not yet in the map,
 * and decodes it into a Bitmap, while trimToSize deletes the least recently accessed files.
 * putEntry, clear and get lock the map while they update it.
 */
package app.preload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.log.Logger2;

/**
 * Disk cache of image files. trimToSize removes entries in the
 * access order of the map, least recently used first.
 */
public class DiskLruCache {

	/**
	 * Root directory; each key is a file name directly under it, as built by getFilePath.
	 */
	private final File directory;
	private final int maxCount = 64;
	/**
	 * Byte limit; open passes its own value, which replaces this default.
	 */
	private long maxSize = 5*1024*1024;//default is small size
	private int count  = 0;
	/**
	 * Running byte total of registered files: putEntry adds to it and trimToSize subtracts from
	 * it.
	 */
	private int size = 0;

	/**
	 * accessOrder true makes each get and put move the key to the end, so the iterator's first
	 * entry is the least recently used one, which trimToSize evicts.
	 */
	private final Map entries = 
		Collections.synchronizedMap(new LinkedHashMap(32, 0.75f, true));


    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int quality = 70;
    
	private DiskLruCache(File dir, long maxSize) {
		this.directory = dir;
		this.maxSize = maxSize;
		// Rebuilds the index from files left on disk by earlier runs, then brings it within the
		// limits.
		if (entries.size() == 0) {
			scanExistingFiles(dir);
			trimToSize();
		}
	}
	
    /**
     * Deletes everything inside the directory, depth first so each subdirectory is emptied before
     * its own delete; the directory itself is kept.
     */
    private static void deleteRecursive(File fileOrDirectory) {
    	File[] fs = fileOrDirectory.listFiles();
    	
    	// listFiles returns null for a non-directory or on an I/O error, which ends the recursion.
    	if(fs == null)
    		return;
    	
        for (int i=0; i<fs.length; i++) {
        	if (fs[i].isDirectory())
        		deleteRecursive(fs[i]);
        	fs[i].delete();
        }
    }
	
	/**
	 * Registers the files found under dir, recursing into subdirectories; each entry is keyed by
	 * its bare file name.
	 */
	private void scanExistingFiles(File dir) {
		
		if (directory == null) {
			return;
		}
		
		File[] fs = dir.listFiles();
		if(fs == null){
			return;
		}
		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isDirectory())
				scanExistingFiles(fs[i]);
			putEntry(fs[i].getName(), fs[i].getAbsolutePath());
			Logger2.logTag("DiskLruCache", "found old cache files : "+ fs[i].getName());
		}
	}

	/**
	 * Joins directory and key with the separator and no escaping, so the key must be a valid file
	 * name: key "abc" gives "<dir>/abc". Returns null when there is no directory.
	 */
	public static String getFilePath(File dir, String url) {
		
		if(dir == null)
			return null;
		return dir.getAbsolutePath() +File.separator+ url;
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {

        final String externalPath;
        // && binds tighter than ||, so a missing external cache dir alone is enough to fall back
        // to internal storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && isExternalStorageRemovable()
                || getExternalCacheDirOrNull(context) == null) {
            externalPath = null;
        } else {
            externalPath = getExternalCacheDirOrNull(context).getPath();
        }

        final String cachePath = externalPath == null ? context.getCacheDir().getPath() : externalPath;
        return new File(cachePath+File.separator + uniqueName);
    }

	/**
	 * Returns the external cache directory, or {@code null} if there is none.
	 */
	protected static File getExternalCacheDirOrNull(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir != null)
			return dir;
		return null;
	}

	protected static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	protected static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/**
	 * Returns null when the directory cannot be used or its usable space is not greater than
	 * maxSize, so callers must handle null.
	 */
	public static DiskLruCache open(File dir, long maxSize) {
		if (!dir.exists()) {
			dir.mkdir();
		}

		if (!dir.isDirectory() || !dir.canWrite()
				|| (getUsableSpace(dir) <= maxSize)){
			return null;
		}
		
		if(getUsableSpace(dir) < maxSize)
			maxSize = getUsableSpace(dir);
		
		return new DiskLruCache(dir, maxSize);
	}

	/**
	 * Adds a key and its path and folds the file's length into the byte total; File.length returns
	 * 0 for a missing file.
	 */
	private void putEntry(String key, String file) {
		synchronized(entries){
			entries.put(key, file);
			count = entries.size();
			size += new File(file).length();
		}
	}

	/**
	 * Deletes the files first, then resets the map and both totals under the map lock.
	 */
	public void clear(){
		deleteRecursive(directory);
		synchronized(entries){
			entries.clear();
			count = 0;
			size = 0;
		}
	}
	
	/**
	 * Removes up to four of the oldest entries while the cache exceeds
	 * its count or size limit.
	 */
	public synchronized void trimToSize() {
		// Each pass takes the first entry in access order, deletes its file and subtracts its
		// length. Example: count 66 with limit 64 and size under the byte limit removes two
		// entries and stops.
		int i = 0;
		while (i < 4 && (count > maxCount || size > maxSize)){
			Map.Entry entry = (Map.Entry) entries.entrySet().iterator().next();
			File f = new File((String) entry.getValue());
			long length = f.length();
			entries.remove(entry.getKey());
			f.delete();
			count = entries.size();
			size = (int)(size - length);
			i++;
			Logger2.logTag("DiskLruCache","flushCache - Removed cache file, " + f+ ", "+ length);
		}
	}


	public Bitmap get(String key, BitmapFactory.Options opt){

		// The map lock is held through lookup and decode, so concurrent get calls run one at a
		// time.
		synchronized(entries){
			String filepath = (String)entries.get(key);
			if(filepath != null)
				Logger2.logTag("DiskLruCache","Disk cache hit:" + key);

			else{
				// Not in the map: a file under this key may have been written straight into the
				// directory, so it is registered and the cache trimmed.
				filepath = DiskLruCache.getFilePath(directory, key);
				if(new File(filepath).exists()){
					putEntry(key, filepath);
					Logger2.logTag("DiskLruCache","Disk cache hit (existing file):"+ key);
					trimToSize();
				}else{
					Logger2.logTag("DiskLruCache","Disk cache not hit! :" + key);
					return null;
				}
			}

			if(filepath != null) {
				Bitmap bitmap = null;
			    try {
                    // decodeFile returns null instead of throwing when the file cannot be decoded,
                    // so even a hit may yield null.
                    bitmap = BitmapFactory.decodeFile(filepath, opt);
                    return bitmap;
                } catch (OutOfMemoryError e) {
                	// On OutOfMemoryError the decode is retried once after requesting garbage
                	// collection; a second error reaches the caller.
                	System.gc();
                    try {
                        bitmap = BitmapFactory.decodeFile(filepath, opt);
                        return bitmap;
                    } catch (OutOfMemoryError e2) {
                    	throw e2;
                    }catch (Exception e2){
                    	throw e2;
                    }
                }catch (Exception e){
                	e.printStackTrace();
                	throw e;
                }
			}
		}
		return null;
	}
}
