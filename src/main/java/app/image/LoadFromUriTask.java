/*
 * Second stage of a load, submitted after a disk-cache miss: waits while loading is paused, then,
 * holding the request's lock, copies the image from the network or the downloader's stream into
 * the disk cache and decodes the cached file. When postProcess is set the bitmap is post-processed
 * and put in the memory cache, and any bitmap is posted to the Handler as a BitmapDisplayTask.
 * Reuse of the view is checked before and after each slow step; a mismatch posts
 * onLoadingCancelled and ends the task.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import app.util.ApkChannelReader;

public class LoadFromUriTask implements Runnable {
    public final ImageLoaderConfiguration configuration;
    public final ImageLoadingInfo loadingInfo;
    public final Handler handler;
    public final ImageDownloader downloader;
    public final String uri;
    public final String memoryCacheKey;
    public final ImageView imageView;
    public final ImageSize imageSize;
    public final DiskCache displayOptions;
    public final ImageLoadingListener listener;

    public LoadFromUriTask(ImageLoaderConfiguration imageLoaderConfiguration, ImageLoadingInfo imageLoadingInfo, Handler handler) {
        this.configuration = imageLoaderConfiguration;
        this.loadingInfo = imageLoadingInfo;
        this.handler = handler;
        this.downloader = this.configuration.downloader;
        this.uri = this.loadingInfo.uri;
        this.memoryCacheKey = this.loadingInfo.memoryCacheKey;
        this.imageView = this.loadingInfo.imageView;
        this.imageSize = this.loadingInfo.imageSize;
        this.displayOptions = this.loadingInfo.displayOptions;
        this.listener = this.loadingInfo.listener;
    }

	/**
	 * A null registered key counts as reuse; run() returns on the first true result, so at most
	 * one onLoadingCancelled is posted per run.
	 */
	public final boolean isTaskNotActual() {
        String currentCacheKey = ImageLoader.getInstance().getUriForView(this.imageView);
        boolean imageViewWasReused = !this.memoryCacheKey.equals(currentCacheKey);
        if (imageViewWasReused) {
            this.handler.post(new Runnable(){
                public void run() {
                    listener.onLoadingCancelled();
                }
            });
        }
        return imageViewWasReused;
    }

	public final void downloadImage(String imageUri) {
		InputStream stream = null;
		try {
			if (imageUri.contains("http://") || imageUri.contains("https://")) {
				stream = this.downloader.download(imageUri);
			} else {
				stream = this.downloader.getStream(imageUri);
			}
			// 网络请求回来的资源缓存到本地LruDiskCache文件夹中
			((LruDiskCache) this.configuration.diskCache).save(imageUri, stream, null);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs whether or not the copy succeeded, closing the source stream.
			ApkChannelReader.closeSilently(stream);
		}
	}

	public final Bitmap decodeUri(String imageUri) throws IOException{
		Bitmap bitmap = null;
		BitmapDecoder bitmapDecoder = new BitmapDecoder(imageUri, this.downloader, this.displayOptions);
		// Decodes to the requested size with the view's fit mode, like decodeImageFile in
		// LoadAndDisplayTask but with no EXIF rotation.
		bitmap = bitmapDecoder.decode(this.imageSize, this.displayOptions.scaleType, FitMode.fromView(this.imageView));
		return bitmap;
	}
	
	public final Bitmap tryLoadBitmap() {
		Bitmap bitmap = null;
		try {
			// 资源下载到本地缓存文件中
			downloadImage(uri);
			// 获取网络资源到本地资源的映射
			File imageFile = ((LruDiskCache) configuration.diskCache).getFile(uri);
			if (imageFile != null) {
				// 按Scheme.FILE的格式解码LruDiskCache中的文件
				bitmap = decodeUri(ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath()));
			}
			// A null bitmap, including one caused by a failed download leaving no cache file, is
			// reported only through onLoadingStarted.
			if (bitmap == null) {
				notifyLoadingStarted();
			}
		} catch (IOException e) {
			e.printStackTrace();
			notifyLoadingStarted();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			notifyLoadingStarted();
		} catch (Throwable th) {
			th.printStackTrace();
			notifyLoadingStarted();
		}
		return bitmap;
	}

	public void run() {
    	AtomicBoolean pause = ImageLoader.getInstance().paused;
		// Same pause handling as LoadAndDisplayTask: wait on the flag's monitor until it is
		// cleared, and end without callbacks on interrupt.
		if(pause.get()){
			synchronized (pause) {
				try {
					while (pause.get()) {
						pause.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}
    	// Checked before locking so a reused view never waits for the lock.
    	if (isTaskNotActual()) {
            return;
        }

        ReentrantLock lock = loadingInfo.lock;
        lock.lock();
        Bitmap bmp = null;
        try {
            // Checked again because the view may have been reused while waiting for the lock.
            if (isTaskNotActual()) {
                return;
            }
            bmp = this.tryLoadBitmap();//生成bitmap对象
            if (bmp != null) {
            	if (isTaskNotActual() || Thread.interrupted()) {
    				return;
    			}

                // Without postProcess the bitmap is still displayed but not stored in the memory
                // cache.
                if (displayOptions.postProcess) {
                	//对bitmap对象进行后期处理
                    bmp = displayOptions.postProcessor.passThrough(bmp);
                    try {
                    	//将生成的bitmap对象放置在内存中
    					((LruBitmapCache) configuration.memoryCache).put(memoryCacheKey, bmp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } 
                }
            }else{
				// A null bitmap ends the task here (tryLoadBitmap has posted onLoadingStarted), and
				// the lock is still released by finally.
				return;
			}

        } catch (Exception e){
        	// If passThrough threw, bmp keeps the unprocessed bitmap and is still displayed below.
        	e.printStackTrace();
		}finally {
            lock.unlock();
        }

        // Final check after releasing the lock, since the view may have been reused during
        // decoding.
        if (isTaskNotActual() || Thread.interrupted()) {
            return;
        }

        // bmp is non-null here, because every null path has already returned.
        BitmapDisplayTask displayBitmapTask = new BitmapDisplayTask(bmp, loadingInfo);
            this.handler.post(displayBitmapTask);
        
    }
    
    public final void notifyLoadingStarted() {
		// Thread.interrupted() clears the flag while reading it, so later checks in run() see
		// false.
		if (Thread.interrupted()) {
            return;
        }
        this.handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadingStarted();
			}
		});
	}
}
