/*
 * First stage of a load: waits while loading is paused, then, holding the request's lock, tries to
 * decode the image from the disk cache, applying EXIF rotation. When postProcess is set, a found
 * bitmap is post-processed and put in the memory cache; any bitmap is then posted to the Handler
 * as a BitmapDisplayTask, while a miss or failed decode submits a LoadFromUriTask to the executor.
 * Before and after each slow step it checks whether the view still wants this request, posting
 * onLoadingCancelled and stopping if not.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LoadAndDisplayTask implements Runnable {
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
    public final ExecutorService executor;

	public LoadAndDisplayTask(ImageLoaderConfiguration configuration,
			ImageLoadingInfo imageLoadingInfo, Handler handler,
			ExecutorService executor) {
		this.configuration = configuration;
        this.loadingInfo = imageLoadingInfo;
        this.handler = handler;
        this.executor = executor;
        this.downloader = this.configuration.downloader;
        this.uri = this.loadingInfo.uri;
        this.memoryCacheKey = this.loadingInfo.memoryCacheKey;
        this.imageView = this.loadingInfo.imageView;
        this.imageSize = this.loadingInfo.imageSize;
        this.displayOptions = this.loadingInfo.displayOptions;
        this.listener = this.loadingInfo.listener;
	}

	/**
	 * A null registered key counts as reuse; each true result posts one onLoadingCancelled, and
	 * run() returns on the first one, so a run posts at most one.
	 */
	public final boolean isTaskNotActual() {
        String currentCacheKey = ImageLoader.getInstance().getUriForView(this.imageView);
        boolean imageViewWasReused = !this.memoryCacheKey.equals(currentCacheKey);
        if (imageViewWasReused) {
            this.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadingCancelled();
					Log.i("devuser", "checkTaskIsNotActual onLoadingCancelled"+uri);
				}
			});
        }
        return imageViewWasReused;
    }
	
	public final void notifyLoadingStarted() {
        // Thread.interrupted() clears the flag while reading it, so later interrupted() checks in
        // run() see false.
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
	
	public final Bitmap tryLoadBitmap() {
		// getFile returns null when the entry is absent or the lookup throws.
		File imageFile = ((LruDiskCache) configuration.diskCache).getFile(uri);
        Bitmap bmp = null;
        try {
            // A missing file leaves bmp null, which makes run() hand the request to
            // LoadFromUriTask.
            if (imageFile != null && imageFile.exists()) {
                //磁盘中有缓存时，解析磁盘缓存文件，生成bitmap对象
            	bmp = decodeImageFile(imageFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Every failure path posts onLoadingStarted and returns null.
            notifyLoadingStarted();
            //解析错误时，删除缓存文件
            if(imageFile.exists()){
            	imageFile.delete();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            notifyLoadingStarted();
        } catch (Throwable th) {
			th.printStackTrace();
			notifyLoadingStarted();
		}
        return bmp;
	}
	
	@Override
	public void run() {
		// If loading is paused, the task waits here until paused is cleared and notified. An
		// interrupt ends the task without any callback.
		AtomicBoolean pause = ImageLoader.getInstance().paused;
		// The monitor is taken only when paused; the recheck and wait() run inside it, as wait()
		// requires.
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
		// Checked before locking so a request whose view was already reused never waits for the
		// lock.
		if (isTaskNotActual()) {
            return;
        }

        ReentrantLock lock = loadingInfo.lock;
        // Tasks sharing this lock object, including the LoadFromUriTask submitted below, run their
        // cache stage one at a time.
        lock.lock();
        Bitmap bmp = null;
        try {
            // Checked again because the view may have been reused while this task waited for the
            // lock.
            if (isTaskNotActual()) {
                return;
            }

            bmp = this.tryLoadBitmap();//生成bitmap对象

            if (isTaskNotActual() || Thread.interrupted()) {
				return;
			}
            // Without postProcess the bitmap is still displayed below but never enters the memory
            // cache.
            if (this.displayOptions.postProcess && bmp != null) {
                //对bitmap进行后期处理
            	bmp = this.displayOptions.postProcessor.passThrough(bmp);
            	try {
					//将生成的bitmap对象放置在内存中
					((LruBitmapCache) configuration.memoryCache).put(memoryCacheKey, bmp);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            
            
        } catch (Exception e){
        	// If passThrough threw, bmp still holds the unprocessed bitmap and display continues.
        	e.printStackTrace();
		}finally {
            // Released before posting or submitting, so the next stage can take the same lock.
            lock.unlock();
        }

        if (isTaskNotActual() || Thread.interrupted()) {
            return;
        }

        // Null here covers both a cache miss and a failed decode; both go to LoadFromUriTask on
        // the same executor.
        if (bmp != null) {
            BitmapDisplayTask displayBitmapTask = new BitmapDisplayTask(bmp, loadingInfo);
            this.handler.post(displayBitmapTask);
        } else {
            LoadFromUriTask loadFromUriTask = new LoadFromUriTask(this.configuration, this.loadingInfo, this.handler);
            this.executor.submit(loadFromUriTask);
        }
	}
	
	/**
	 * Decodes through BitmapDecoder, then reads EXIF orientation; 90, 180 or 270 degrees return a
	 * rotated copy and recycle the original, any other value returns the decoded bitmap unchanged.
	 */
	public final Bitmap decodeImageFile(File file) throws IOException {
		Bitmap bitmap = null;
		if(file != null){
			//按Scheme.FILE的格式解码LruDiskCache中的文件
			BitmapDecoder bitmapDecoder = new BitmapDecoder(ImageDownloader.Scheme.FILE.prefix + file.getAbsolutePath(), this.downloader, this.displayOptions);
	        bitmap = bitmapDecoder.decode(this.imageSize, this.displayOptions.scaleType, FitMode.fromView(this.imageView));
	        
	        //根据Orientation，调整图片方向
	        ExifInterface exif = null;
	        try {
				// If the EXIF data cannot be read, exif stays null and the bitmap is returned
				// unrotated.
				exif = new ExifInterface(file.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exif != null) {
				int orientation = exif.getAttributeInt(
				        ExifInterface.TAG_ORIENTATION,
				        ExifInterface.ORIENTATION_NORMAL);
				
				// -1 marks normal and unhandled orientations, such as mirrored ones, which are
				// left as decoded.
				int angle = -1;
				switch (orientation) {
			        case ExifInterface.ORIENTATION_ROTATE_90:
			            angle = 90;
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_180:
			            angle = 180;
			            break;
			        case ExifInterface.ORIENTATION_ROTATE_270:
			            angle = 270;
			            break;
			    }
				if(angle != -1){
					Matrix matrix = new Matrix();
			        matrix.postRotate(angle);
			        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			        // With a non-zero rotation createBitmap returns a new bitmap, so recycling the
			        // source leaves the result intact.
			        bitmap.recycle();
			        return rotatedBitmap;
				}
			}
		}
		return bitmap;
	}
}
