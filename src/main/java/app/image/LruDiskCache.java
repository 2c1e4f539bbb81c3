/*
 * Wraps a DiskLruCache holding one file per entry, naming entries by hashing http or https URIs
 * and using other URIs as they are. The constructor validates its arguments, turns a zero size or
 * count limit into unlimited and opens the cache, falling back once to a reserve directory. save
 * streams an input into a new entry and commits it only after a full copy; getFile returns the
 * entry's file, or null.
 */
package app.image;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.ApkChannelReader;

public class LruDiskCache implements Cancelable {
	public final KeyHasher fileNameGenerator;
	/**
	 * Set by initCache; if opening fails in both directories it stays null and the constructor
	 * throws.
	 */
	public DiskLruCache journalCache;

	// 压缩格式
	public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	// 每次读取字节数
	public int bufferSize = 32 * 1024;

	public LruDiskCache(File cacheDir, File reserveCacheDir, KeyHasher fileNameGenerator,
			long cacheMaxSize, int cacheMaxFileCount) throws IOException {
		if (cacheDir == null) {
			throw new IllegalArgumentException("cache dir 为空");
		}
		if (cacheMaxSize < 0) {
			throw new IllegalArgumentException("cacheMaxSize 不能小于0");
		}
		if (cacheMaxFileCount < 0) {
			throw new IllegalArgumentException("cacheMaxFileCount 不能小于0");
		}
		if (fileNameGenerator == null) {
			throw new IllegalArgumentException("fileNameGenerator 不能为空");
		}
		// Zero means no limit: the default file count of 0 from ImageLoader.initialize becomes
		// Integer.MAX_VALUE, leaving only the byte limit to evict entries.
		if (cacheMaxSize == 0) {
			cacheMaxSize = Long.MAX_VALUE;
		}
		if (cacheMaxFileCount == 0) {
			cacheMaxFileCount = Integer.MAX_VALUE;
		}
		this.fileNameGenerator = fileNameGenerator;
		initCache(cacheDir, reserveCacheDir, cacheMaxSize, cacheMaxFileCount);
	}

	public final void initCache(File cacheDir, File reserveCacheDir, long cacheMaxSize, int cacheMaxFileCount) throws IOException {
		try {
			// 创建DiskLruCache对象
			journalCache = DiskLruCache.open(cacheDir, 1, 1, cacheMaxSize, cacheMaxFileCount);
		} catch (IOException e) {
			e.printStackTrace();
			if (reserveCacheDir != null) {
				// The retry passes null as reserve, so it falls back at most once; if the retry
				// also fails, its own exception propagates from here.
				initCache(reserveCacheDir, null, cacheMaxSize, cacheMaxFileCount);
			}
			if (journalCache == null) {
				throw e;
			}
		}
	}

	// 网络地址换成生成的文件名，其他原样返回
	public String getFileName(String imageUri) {
		if (imageUri.contains("http://") || imageUri.contains("https://")) {
			return this.fileNameGenerator.hash(imageUri);
		}
		return imageUri;
	}

	public File getFile(String imageUri) {
		DiskLruCache.Snapshot snapshot = null;
		try {
			// 以生成的文件名获取缓存资源
			snapshot = this.journalCache.get(getFileName(imageUri));
			File file = null;
			if (snapshot != null) {
				// The File stays usable as a path after the snapshot is closed in finally.
				file = snapshot.files[0];
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(snapshot != null){
				snapshot.close();
			}
		}
		return null;
	}

	public boolean save(String imageUri, InputStream imageStream, CopyListener listener) throws IOException {
		// 生成文件的输出流对象
		DiskLruCache.Editor editor = this.journalCache.edit(getFileName(imageUri), -1);
		// No editor available: return false without reading the stream.
		if (editor == null) {
			return false;
		}
		OutputStream os = new BufferedOutputStream(editor.newOutputStream(0), bufferSize);
		boolean result = false;
		try {
			int size = bufferSize;
			imageStream.available();
			byte[] bytes = new byte[size];//每次读取字节数
			int count;//本次读取的字节数
			// 一直读取到输入流结束
			while ((count = imageStream.read(bytes, 0, size)) != -1) {
				os.write(bytes, 0, count);
			}
			os.flush();
			// Set only after every byte is copied and flushed; an exception leaves it false, so
			// finally aborts the edit and the exception then propagates.
			result = true;
		} finally {
			// Closed before commit so buffered bytes reach the entry file first.
			ApkChannelReader.closeSilently(os);
			if (result) {
				// 把图片提交到缓存文件夹中
				editor.commit();
			} else {
				editor.abort();
			}
		}
		return result;
	}
}
