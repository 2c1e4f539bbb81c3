package app.image;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public  class  LruBitmapCache  implements  BitmapCache{
  public  final LinkedHashMap<String,Bitmap> map;
  public  int size;
  public  int  maxSize;

  public  LruBitmapCache(int maxSize){
    if(maxSize<=0){
      throw  new IllegalArgumentException("maxSize <= 0");
    }
    this.maxSize=maxSize;
    // Third argument true makes iteration follow access order, so get() also reorders entries;
    // that is why get() locks too.
    this.map=new LinkedHashMap<>(0,0.75f,true);
  }
  public final Bitmap get(String key){
    if(key==null){
      throw  new NullPointerException("key == null");
    }
    synchronized (this){
      return map.get(key);
    }
  }
  public final boolean put(String key, Bitmap bitmap){
    if(key==null||bitmap==null){
      throw  new NullPointerException("key == null || value == null");
    }

    synchronized (this){
      // size holds the sum of sizeOf over stored bitmaps; a replaced value is subtracted so
      // re-putting a key does not count twice.
      this.size=this.size+sizeOf(bitmap);

      Bitmap     previous=map.put(key,bitmap);
      if(previous!=null){
          this.size=this.size-sizeOf(previous);
      }

    }

    // Eviction runs after the lock is released and locks once per removed entry.
    trimToSize(this.maxSize);
    return  true;
  }
  public final void trimToSize(int maxSize){
    while (true){
      String key;
      Bitmap value;
      synchronized (this){
        // A negative total, or a nonzero total with no entries, means sizeOf gave different
        // results for the same bitmap.
        if(this.size<0||(this.map.isEmpty()&&this.size!=0)){
          throw  new IllegalStateException(this.getClass().getName()
                  + ".sizeOf() is reporting inconsistent results!");
        }

        if(this.size<=maxSize||this.map.isEmpty()){
          break;
        }

        // Access order makes the first entry the least recently used one
        Map.Entry<String, Bitmap> toEvict = map.entrySet().iterator().next();
        if (toEvict == null)
          return;
        key = toEvict.getKey();
        value = toEvict.getValue();
        this.map.remove(key);
        this.size -= sizeOf(value);

      }
    }
  }
  /**
   * Bytes held by the pixels: a bitmap 100 rows tall with 400 bytes per row counts as 40000.
   */
  public final int sizeOf(Bitmap bitmap){
    int bytes=bitmap.getRowBytes();
   return  bitmap.getHeight()*bytes;
  }
}
