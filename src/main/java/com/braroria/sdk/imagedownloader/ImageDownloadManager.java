/*
 * Downloads images by URL into a disk cache directory, optionally decodes them into scaled
 * Bitmaps, and reports each result to a listener on the main thread. Requests enter through
 * reqDownload. A URL whose cache file already exists goes to a single decoding worker; any other
 * URL goes to one of two download workers. Each worker takes requests from its own queue in order,
 * writes or reads the cache file named from the URL, and may decode and memory-cache a Bitmap
 * before posting a NotiRunnable. That runnable calls the listener unless the request was canceled,
 * then stops any worker whose queue is empty. init must set the cache directory first, because
 * every cache file path is built from it.
 */
package com.braroria.sdk.imagedownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageDownloadManager {
	private static final String TAG = ImageDownloadManager.class.getSimpleName();
	/**
	 * 4096 bytes, used both as the BufferedInputStream size and as the chunk size in copy.
	 */
	private static final int IO_BUFFER_SIZE = 1024 * 4;
	/**
	 * 604,800,000 ms. decodingImage refreshes a file's last-modified time, so a file's age is
	 * counted from its last decode, not from its download.
	 */
	private static final long CACHE_DAY = 60L * 60 * 1000 * 24 * 7;	// 7 Day
	/**
	 * Upper bound on entries in the in-memory Bitmap cache. When it is full, addCacheImage evicts
	 * the earliest-added key.
	 */
	private static final int CACHE_COUNT = 30;
	public static final String STATE_IMAGE_DOWNLOAD_COMPLETE = "IMAGE_MANAGER_IMAGE_DOWNLOAD_COMPLETE";
	public static final String STATE_IMAGE_DOWNLOAD_ERROR = "IMAGE_MANAGER_IMAGE_DOWNLOAD_ERROR";
	
	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static ImageDownloadManager sInstance = new ImageDownloadManager();

	/**
	 * Bound to the main looper, so every NotiRunnable, and with it every listener callback, runs
	 * on the main thread.
	 */
	private Handler	handler = new Handler(Looper.getMainLooper());
	private String cacheDir;
	/**
	 * Guarded by its own monitor, which also covers imageCacheList.
	 */
	private HashMap<String, Bitmap> imageCache;
	/**
	 * Keys in insertion order, kept beside imageCache so that eviction can find the oldest key.
	 */
	private ArrayList<String> imageCacheList;
	/**
	 * Each worker field is created lazily by reqDownload and set back to null by NotiRunnable once
	 * that worker's queue is empty.
	 */
	private DecodingProc decodingThread = null;
	private DownloadProc imageDownloadThread = null;
	private DownloadProc imageDownloadThread2 = null;
	
	/**
	 * Receives one of the two STATE_ codes and the same ImageInfo object that was queued. On
	 * success its localPath, and its bitmap when decoding was requested, are filled in.
	 */
	public static interface ImageDownloadManagerListener {
		public void onImageDownloadComplete(String strResultCode, ImageInfo info);
	}
	
	private class NotiRunnable implements Runnable {
		String error;
		ImageInfo info;
		
		public NotiRunnable(String error, ImageInfo info) {
			this.error = error;
			this.info = info;
		}
		
		@Override
		public void run() {
			// Once the listener has run, each worker whose queue is empty at this moment is
			// stopped and its field cleared. The next reqDownload then starts a fresh thread.
			notifyResult(error, info);
			if (imageDownloadThread != null && imageDownloadThread.imageListCount() == 0) {
				imageDownloadThread.stopThread();
				imageDownloadThread = null;
			}
			if (imageDownloadThread2 != null && imageDownloadThread2.imageListCount() == 0) {
				imageDownloadThread2.stopThread();
				imageDownloadThread2 = null;
			}
			if (decodingThread != null && decodingThread.imageListCount() == 0) {
				decodingThread.stopThread();
				decodingThread = null;
			}
		}
		
	}
	
	@SuppressWarnings("unused")
	private ImageDownloadManager() {
		imageCache = new HashMap<String, Bitmap>();
		imageCacheList = new ArrayList<String>();
	}
	
	public static ImageDownloadManager getInstance() {
		return sInstance;
	}
	
	public boolean isInitialized() {
		return cacheDir != null ? true : false;
	}
	
	public void init(String cacheDir) {
		// Pruning runs here, so files older than CACHE_DAY are removed each time the manager is
		// initialised.
		this.cacheDir = cacheDir;
		removeOldCacheFiles();
	}
	
	/**
	 * Deletes every entry in the cache directory, creating the directory first if it is absent.
	 * The in-memory Bitmap cache is left as it is; clearImageCache handles that.
	 */
	public void removeAllCacheFiles() {
		File file;
		
		if (cacheDir == null) {
			return ;
		}
		file = new File(cacheDir);
		if(!file.exists()){
			try {
				// mkdir reports failure by returning false rather than throwing. listFiles then
				// yields null, and the null check below skips the loop.
				file.mkdir();
		    } catch(Exception e) {
		    	e.printStackTrace();
		    	return;
		    }
		}
		
		File[] filelist = file.listFiles();
		if (filelist != null) {
			for (File f : filelist) {
				f.delete();
			}
		}
	}
	
	private void removeOldCacheFiles() {
		File file;
		
		if (cacheDir == null) {
			return ;
		}
		file = new File(cacheDir);
		if(!file.exists()){
			try {
				file.mkdir();
		    } catch(Exception e) {
		    	e.printStackTrace();
		    	return;
		    }
		}
		
		File[] filelist = file.listFiles();
		if (filelist != null) {
			long now = new Date().getTime();
			for (File f : filelist) {
				// Example: a file modified 8 days ago gives a difference of 691,200,000 ms, which
				// exceeds 604,800,000, so the file is deleted; a file modified 6 days ago is kept.
				if (now - f.lastModified() > CACHE_DAY) {
					f.delete();
				}
			}
		}
	}

	/* 동작중인 이미지 다운로드를 취소한다. */
	public void cancelDownload(ImageDownloadManagerListener listener) {
		// A null listener cancels nothing. Otherwise the cancel is forwarded to every live worker,
		// and each one matches requests by listener identity.
		if (listener != null) {
			if (imageDownloadThread != null) {
				imageDownloadThread.cancelDownload(listener);
			}
			if (imageDownloadThread2 != null) {
				imageDownloadThread2.cancelDownload(listener);
			}
			if (decodingThread != null) {
				decodingThread.cancelDownload(listener);
			} 
		}
	}
	
	public void cancelDownload(String url) {
		// Each worker matches the URL case-insensitively against its queued requests.
		if (imageDownloadThread != null) {
			imageDownloadThread.cancelDownload(url);
		}
		if (imageDownloadThread2 != null) {
			imageDownloadThread2.cancelDownload(url);
		}
		if (decodingThread != null) {
			decodingThread.cancelDownload(url);
		}
	}	
	
	/* Bitmap Cache */
	// 캐싱된 이미지 반환
	public Bitmap getCacheImage(String url) {
		// Memory lookup only; returns null when the URL was never cached or has been evicted.
		Bitmap bitmap = null;
		
		synchronized(imageCache) {
			if (imageCache.containsKey(url)) {
				bitmap = imageCache.get(url);
			}
		}
		return bitmap;
	}
	
	// Cache image 추가
	private void addCacheImage(String key, Bitmap image) {
		// An existing key is never replaced. With 30 keys held, a new key evicts the first one
		// added. getCacheImage does not reorder the list, so eviction follows insertion order, not
		// use.
		synchronized(imageCache) {
			if (!imageCache.containsKey(key)) {
				if (imageCacheList.size() >= CACHE_COUNT) {
					String tmpKey = imageCacheList.get(0);
					imageCache.remove(tmpKey);
					imageCacheList.remove(0);
				}
				imageCache.put(key, image);
				imageCacheList.add(key);
			}
		}
	}
	
	// 이미지 캐시 삭제
	public void clearImageCache() {
		synchronized(imageCache) {
			// Only drops the references; the Bitmaps are not recycled here.
			imageCache.clear();
			imageCacheList.clear();
		}
	}
		
	// 리스너에게 결과를 보낸다.
	private void notifyResult(String stateCode, ImageInfo info) {
		// Requests without a listener get no callback. For a canceled request the listener is
		// skipped, and its bitmap is recycled unless caching is on, since a cached bitmap is
		// shared with imageCache and later callers.
		if (info.listener != null) {
			if (info.canceled == false) {
				info.listener.onImageDownloadComplete(stateCode, info);
			} else {
				if (info.bitmap != null) {
					if (info.caching == false) {
						info.bitmap.recycle();
					}
				}	
			}
		}
	}
		
	/**
	 *  이미지 다운로드 요청
	 */
	public void reqDownload(ArrayList<ImageInfo> list) {
		// Each entry is routed on its own through reqDownload, in list order.
		downloadImage(list);
	}
	
	public void reqDownload(ImageInfo info) {
		SmartLog.i(TAG, "Request image download : " +info.imageURL);
		// 새롭게 다운로드 
		String file = makeCacheFileName(info.imageURL);
		boolean isExist = false;
		// A cached file counts only if neither download worker holds the URL, because that worker
		// may be rewriting the same file.
		if (checkCacheFile(file)) {
			isExist = true;
			
			if (imageDownloadThread != null && imageDownloadThread.hasSameUrl(info.imageURL)) {
				isExist = false;
			}
			if (imageDownloadThread2 != null && imageDownloadThread2.hasSameUrl(info.imageURL)) {
				isExist = false;
			}   
		}
		
		if (isExist) {
			// The decoding worker is started on first use and reused while it has work.
			if (decodingThread == null) {
				decodingThread = new DecodingProc();
				decodingThread.start();
			}
			decodingThread.addImage(info);
			
		} else {
			if (imageDownloadThread == null) {
				imageDownloadThread = new DownloadProc();
				imageDownloadThread.start();
			}
			if (imageDownloadThread2 == null) {
				imageDownloadThread2 = new DownloadProc();
				imageDownloadThread2.start();
			}
			
			// A repeated URL is queued behind the earlier request on the same worker. By the time
			// it reaches the head, the file exists and checkCacheFile skips the network.
			if (imageDownloadThread.hasSameUrl(info.imageURL)) {	// 동일한 URL이 등록되어 있는가?
				imageDownloadThread.addImage(info);
				SmartLog.d(TAG, "Thread 1 has url");
			} else if (imageDownloadThread2.hasSameUrl(info.imageURL)) {
				imageDownloadThread2.addImage(info);
				SmartLog.d(TAG, "Thread 2 has url");
			} else {
				// Otherwise the shorter queue wins and a tie goes to thread 2. Example: counts 1
				// and 1 go to thread 2; counts 0 and 3 go to thread 1.
				if (imageDownloadThread.imageListCount() < imageDownloadThread2.imageListCount()) {
					imageDownloadThread.addImage(info);
					
				} else {
					imageDownloadThread2.addImage(info);
				}
			}
			
		}
	}

	private void downloadImage(ArrayList<ImageInfo> list) {
		for (ImageInfo info : list) {
			reqDownload(info);
		}
	}
	
	/**
	 * Decodes a file to fit inside a srcWidth x srcHeight box while keeping the aspect ratio. If
	 * either value is 0, the image is decoded at full size. b888 selects ARGB_8888, otherwise
	 * RGB_565. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodingImage(String filename, int srcWidth, int srcHeight, boolean b888) {
		Bitmap bitmap = null;		
		BitmapFactory.Options options = new BitmapFactory.Options();   
		options.inJustDecodeBounds = true;   
		// This first pass reads only the dimensions into options; no pixels are allocated.
		BitmapFactory.decodeFile(filename, options);
		
		if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
			return null;
		}
		
		SmartLog.i(TAG, "Image size : " +options.outWidth +"x" +options.outHeight);
		
        int scale = 1;   
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        float dw = 0.0f, dh = 0.0f;
        float dwr = 0.0f, dhr = 0.0f;
        
        // Scale 설정
        if(srcWidth != 0 && srcHeight != 0) {
        	// scale is the floor of the smaller ratio, so the sampled image is still at least as
        	// large as the box in both directions. Example: 1000x800 into 300x200 gives 3.33 and
        	// 4.0, so scale is 3.
        	dwr = (float)imageWidth / srcWidth;
        	dhr = (float)imageHeight / srcHeight;
        	if(dwr < dhr) {
        		scale = (int)dwr;
        	} else {
        		scale = (int)dhr;
        	}
        }
        if (scale < 1) {
        	// A box larger than the image gives a ratio below 1, which truncates to 0, so the
        	// value is clamped to 1 (no subsampling).
        	scale = 1;
        }
        
        // Destination Width/Height 계산
        if(srcWidth != 0 && srcHeight != 0) {
	        dwr = (float)imageWidth / srcWidth;
	        dhr = (float)imageHeight / srcHeight;
	        // The dimension with the larger ratio is pinned to the box, and the other follows the
	        // aspect ratio. In the 1000x800 into 300x200 example, 3.33 < 4.0, so dh = 200 and dw =
	        // 200 * 1000 / 800 = 250.
	        if(dwr > dhr) { 
	        	dw = srcWidth;
	        	dh = dw * ((float)imageHeight / imageWidth);
	        } else {
	        	dh = srcHeight;
	        	dw = dh * ((float)imageWidth / imageHeight);
	        }
        } else {
        	dw = imageWidth;
        	dh = imageHeight;
        }

        options.inJustDecodeBounds = false;
        options.inDither = true;
        if(b888) {
        	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
        	options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        options.inSampleSize = scale;
        
        Bitmap decodingBitmap = BitmapFactory.decodeFile(filename, options);
        
        if (decodingBitmap != null) {
            if(srcWidth != 0 && srcHeight != 0) {
            	bitmap = Bitmap.createScaledBitmap(decodingBitmap, (int)dw, (int)dh, true);
            	// createScaledBitmap can return its input, so the intermediate bitmap is recycled
            	// only when a new one was made.
            	if (bitmap != decodingBitmap) {
            		decodingBitmap.recycle();
            	}
            	
	       		if (((int)dw > 200) || (int)dh > 200) {
	        		System.gc();
	        	}
	        } else {
	        	bitmap = decodingBitmap;
	        }
            
            try {
            	File file = new File(filename);
            	SmartLog.i(TAG, "Last modified time of cached image : " +new Date(file.lastModified()).toLocaleString());
            	// Resetting the modification time restarts the CACHE_DAY clock that
            	// removeOldCacheFiles checks.
            	file.setLastModified(new Date().getTime());
            	
            } catch (Exception e) {}
        } else {
        	SmartLog.e(TAG, Thread.currentThread().getName() +" : Decoding image fail");
        }
        
        return bitmap;
	}
	
	/**
	 * Decodes synchronously on the caller's thread and ignores the memory cache. Returns null
	 * while either download worker holds the URL, or when no non-empty cache file exists.
	 */
	public Bitmap getCacheImageFile(String imageUrl, int w, int h, boolean b888) {
		Bitmap bitmap = null;
		
		boolean isDownload = false;
		if (imageDownloadThread != null && imageDownloadThread.hasSameUrl(imageUrl)) {
			isDownload = true;
		}
		if (imageDownloadThread2 != null && imageDownloadThread2.hasSameUrl(imageUrl)) {
			isDownload = true;
		}
		
		if (isDownload == false) {
			String filepath = makeCacheFileName(imageUrl);
			
			if (checkCacheFile(filepath)) {
				bitmap = decodingImage(filepath, w, h, b888);
	    	}
		}
		
		return bitmap;
	}

	public boolean existFileCache(String imageUrl) {
		String filepath = makeCacheFileName(imageUrl);
		return checkCacheFile(filepath);
	}
	
	private String makeCacheFileName(String imageUrl) {
		// The same URL string always maps to the same path, which is how workers and callers find
		// each other's files.
		String fileID = Base64Coder.getMD5HashString(imageUrl);
		String filePath = cacheDir +"/" +fileID;
		return filePath;
	}
	
	private boolean checkCacheFile(String filePath) {
		boolean isCache = false;
		
		File file = new File(filePath);
		// A zero-length file counts as absent, so an empty leftover file triggers a new download.
		if (file.exists() && file.length() != 0) {  
			SmartLog.i(TAG, filePath +" file exist in cache dir");
			isCache = true;
		}
		
		return isCache;
	}
	
	
	/* 
	 * Thread Class 
	 */
	/*
	 * Image Download Thread class 
	 * 중복되는 URL에 대해서도 동작 구현
	 */
	private class DownloadProc extends Thread {
		/**
		 * Checked only between requests, so the request in progress finishes. Requests still
		 * queued when the loop exits get no callback.
		 */
		private boolean 					stop = false;
		/**
		 * The head is the request being processed. The list's own monitor guards it and also
		 * serves for wait/notify.
		 */
		private ArrayList<ImageInfo> 	 	mList = new ArrayList<ImageInfo>();
		
		private void copy(InputStream in, OutputStream out) throws IOException {
			byte[] b = new byte[IO_BUFFER_SIZE];
			int read;
			// Copies chunk by chunk until read returns -1 (end of stream).
			while ((read = in.read(b)) != -1) {
				out.write(b, 0, read);
			}
		}
		
		private void closeStream(Closeable stream) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					SmartLog.e(TAG, "Could not close stream");
					e.printStackTrace();
				}
			}
		}
		
		// Download the contents of the given url, saving it to the given destPath.
		public boolean downloadBitmap(String url, String destPath) {
			SmartLog.i(TAG, Thread.currentThread().getName() +" download - " +url);
			
			// Returns false on any exception, which makes the caller delete the file. Returns true
			// when the copy completed, or on a non-OK status.
			InputStream in = null;
			FileOutputStream fout = null;
			try {
				// Download the image contents and save it to destPath
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpRequestBase httpRequest= new HttpGet(url);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);    // Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setSoTimeout(httpParameters, 30000);    // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
				// A new client is built for each call, with a 10 s connect timeout and a 30 s read
				// timeout.
				httpClient.setParams(httpParameters);
				HttpResponse response = httpClient.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					// Nothing is saved; the caller's file check counts this as a failed attempt
					return true;
				}
				in = new BufferedInputStream(response.getEntity().getContent(), IO_BUFFER_SIZE);

				File outBitmapFile = new File(destPath);
				// false opens the file in overwrite mode, so a retry replaces the earlier content
				// instead of appending to it.
				fout = new FileOutputStream(outBitmapFile, false);
				if (fout == null) {
					SmartLog.e(TAG, "Cannot open file for save image file");
					return false;
				}
				
				copy(in, fout);
				fout.flush();
				
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Could not save Bitmap to: " +destPath);
				return false;
			} catch (EOFException e) {
	            Log.e(TAG, "End of file: " +destPath);
	            return false;
	        } catch (IOException e) {
	            Log.e(TAG, "Could not read Bitmap from: " +destPath);
	            return false;
	        } catch (Exception e) {
				Log.e(TAG, "Could not download Bitmap from: " + url);
				return false;
		    } finally {
				// Runs on every exit path, including the early returns above.
				closeStream(in);
				closeStream(fout);
			}
			return true;
		}
		
		@Override
		public void run() {
			SmartLog.v(TAG, "ImageDownloadProc.run");
			// Requests added during this 50 ms pause simply wait in the queue.
			try { Thread.sleep(50); } catch (Exception e) {}

			while (stop == false) {
				if (mList.size() == 0) {
					try {
						// Checked again under the lock, so a request or stop that came after the
						// unlocked check is not waited past.
						synchronized (mList) {
							if (mList.size() == 0 && stop == false) mList.wait();
						}
					} catch (InterruptedException e) {
						SmartLog.e(TAG, e.toString());
					}
					continue;
				}
				ImageInfo info = null;
				synchronized (mList) {
					if (mList.size() == 0) continue;
					// The head stays in the list while it is processed. downloading makes
					// cancelDownload leave it in place, so the remove(0) at the end still removes
					// this same request.
					info = mList.get(0);
					info.downloading = true;
				}
	
				String url = info.imageURL;
				if (url != null) {
					boolean isOK = false;
					String filePath = makeCacheFileName(url);
					// The file can already exist here, for example when an earlier request for the
					// same URL on this queue fetched it.
					if (checkCacheFile(filePath) == false) {
						// There are at most 3 attempts. A retry happens only when downloadBitmap
						// returns true but the file is missing or empty; a false result stops at
						// once.
						for (int i=0; i<3; i++) {
							boolean ret = downloadBitmap(url, filePath);
							if (ret == true) {
								if (checkValid(filePath) == true) {
									info.localPath = filePath;
									isOK = true;
									SmartLog.i(TAG, "Image download complete : " +filePath);
									break;
								}
							} else {
								// A part-written file would pass as cached, so it goes; the error is
								// reported below
								new File(filePath).delete();
								break;
							}
						}
						
					} else {
						info.localPath = filePath;
						isOK = true;
					}
					
					if (isOK) {   
						info.localPath = filePath;
						if (info.decoding) {    // Decoding이 필요하다.
							if (info.caching) {
								// With caching on, a Bitmap already held for this URL is reused
								// instead of decoding the file again.
								info.bitmap = getCacheImage(url);
							}
							if (info.bitmap == null) {
								try {
									// Errors are caught, including OutOfMemoryError, so a bad file
									// ends in an error callback instead of killing the worker.
									info.bitmap = decodingImage(filePath, info.width, info.height, false);
								} catch (OutOfMemoryError e) {
									info.bitmap = null;
								} catch (Throwable e) {
									info.bitmap = null;
								}
							}
							
							if (info.bitmap == null) {
								// 디코딩에 실패했다.
								File file = new File(filePath);
								// Deleting the file means the next request for this URL downloads
								// it again.
								file.delete();
								
								handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_ERROR, info));
								
							} else {
								SmartLog.d(TAG, new StringBuilder("Image Size : ").append(info.bitmap.getWidth()).append("x").append(info.bitmap.getHeight()).toString());
								//Bitmap Caching
								if (info.caching) {
									addCacheImage(url, info.bitmap);
								}
								
								// 캐시 파일 삭제
								if (info.deleteAfterDecoding == true) {
									// After this, localPath points to a file that no longer exists
									// when the listener runs.
									File file = new File(filePath);
									file.delete();
								}
								
								// 다운로드 완료 리스너 호출
								handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_COMPLETE, info));
							}

						} else {
							// 다운로드 완료 리스너 호출
							handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_COMPLETE, info));
						}
						
					} else {
						// 에러 전송
						handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_ERROR, info));
					}
				}
				
				synchronized (mList) {
					// Done after posting the callback. Because the head was marked downloading, no
					// cancel has removed it in the meantime.
					mList.remove(0);
				}
			}
		}
		
		// 이미지 요청 리스트를 추가
		public void addImageList(ArrayList<ImageInfo> list) {
			int count = list.size();
			synchronized (mList) {
				for (int i=0; i<count; i++) {
					mList.add(list.get(i));
				}
				mList.notify();
			}
		}
		
		// 이미지 요청을 추가
		public void addImage(ImageInfo info) {
			synchronized (mList) {
				mList.add(info);
				// Wakes the worker if it is waiting on an empty queue.
				mList.notify();
			}
		}
		
		// Thread 종료
		public void stopThread() {
			// The notify wakes a waiting worker so that it sees the flag and leaves its loop.
			stop = true;
			
			synchronized (mList) {
				mList.notify();
			}
		}
		
		/* 리스너를 기준으로 이미지 다운로드 요청을 취소한다. */
		public void cancelDownload(ImageDownloadManagerListener listener) {
			// Queued requests that have not started are removed. The request in progress is only
			// flagged, so it still runs to the end; notifyResult then skips the listener and
			// recycles an uncached bitmap.
			synchronized(mList) {
				for (int i=mList.size()-1; i>=0; i--) {
					ImageInfo info = mList.get(i);
					if (info.listener == listener) {
						info.canceled = true;
						if (info.downloading == false) {
							mList.remove(i);
						}
					}
				}
			}
		}
		
		/* URL을 기준으로 이미지 다운로드 요청을 취소한다. */
		public void cancelDownload(String url) {
			synchronized(mList) {
				for (int i=mList.size()-1; i>=0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL.equalsIgnoreCase(url)) {
						info.canceled = true;
						if (info.downloading == false) {
							mList.remove(i);
						}
					}
				}
			}
		}
		
		public boolean hasSameUrl(String url) {
			// Compares case-insensitively and skips requests whose URL is null. reqDownload and
			// getCacheImageFile rely on it to avoid reading a file that is being downloaded.
			synchronized(mList) {
				for (int i=mList.size()-1; i>=0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL != null) {
						if (info.imageURL.equalsIgnoreCase(url)) {
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		public int imageListCount() {
			synchronized (mList) {
				return mList.size();
			}
		}
	};
	
	
	/*
	 * Image Decoding Thread Class
	 */
	private class DecodingProc extends Thread {
		private boolean 				stop = false;
		/**
		 * Same locking and wait/notify scheme as the download worker's queue. The head is not
		 * marked downloading here.
		 */
		private ArrayList<ImageInfo> 	mList = new ArrayList<ImageInfo>();
		
		public DecodingProc() {}
		
		@Override
		public void run() {
			SmartLog.v(TAG, "DecodingProc.run");
			try { Thread.sleep(50); } catch (Exception e) {}
			
			while (stop == false) {
				if (mList.size() == 0) {
					try {
						synchronized (mList) { if (mList.size() == 0 && stop == false) mList.wait();}
	                } catch (InterruptedException e) {
	                	SmartLog.e(TAG, e.toString());
	                }
					continue;
				}
				
				ImageInfo info = null;
				synchronized (mList) {
					if (mList.size() == 0) continue;
					info = mList.get(0);
				}
	
				String url = info.imageURL;
				if (url != null) {
					boolean isOK = false;
					String filePath = makeCacheFileName(url);
					// The file can have disappeared since routing, for example through
					// deleteAfterDecoding or pruning. In that case the request ends with an error
					// callback.
					if (checkCacheFile(filePath) == true) {
						info.localPath = filePath;
						isOK = true;
					}
					
					if (isOK) {
						info.localPath = filePath;
						if (info.decoding) {
							if (info.caching) {
								info.bitmap = getCacheImage(url);
							}
							if (info.bitmap == null) {
								try {
									info.bitmap = decodingImage(filePath, info.width, info.height, false);
									
								} catch (OutOfMemoryError e) {
									info.bitmap = null;
								} catch (Throwable e) {
									info.bitmap = null;
								}
							}
							
							if (info.bitmap == null) {
								// 디코딩에 실패했다.
								File file = new File(filePath);
								file.delete();
								
								handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_ERROR, info));
								
							} else {
								SmartLog.d(TAG +" DecodingProc", "Image Size : " +info.bitmap.getWidth() +"x" +info.bitmap.getHeight());
								
								if (info.caching) {
									addCacheImage(url, info.bitmap);									
								}
								
								// 캐시 파일 삭제
								if (info.deleteAfterDecoding == true) {
									File file = new File(filePath);										
									file.delete();
								}
								
								handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_COMPLETE, info));
							}
	
						} else {
							handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_COMPLETE, info));
						}
						
					} else {
						// 에러 전송
						handler.post(new NotiRunnable(STATE_IMAGE_DOWNLOAD_ERROR, info));
					}
				}
				
				// a canceled request has already been removed from the list
				synchronized (mList) {
					if (info.canceled == false) {
						mList.remove(0);
					}
				}
			}
		}
		
		// 이미지 요청 리스트를 추가
		public void addImageList(ArrayList<ImageInfo> list) {
			int count = list.size();
			synchronized (mList) {
				for (int i=0; i<count; i++) {
					mList.add(list.get(i));
				}
				mList.notify();
			}
		}
		
		// 이미지 요청을 추가
		public void addImage(ImageInfo info) {
			synchronized (mList) {
				mList.add(info);
				mList.notify();
			}
		}
		
		// Thread 종료
		public void stopThread() {
			stop = true;
			
			synchronized (mList) {
				mList.notify();
			}
		}
		
		/* 리스너를 기준으로 이미지 다운로드 요청을 취소한다. */
		public void cancelDownload(ImageDownloadManagerListener listener) {
			// Unlike the download worker, this removes even the head in progress. That is why run
			// checks canceled before its own remove(0).
			synchronized(mList) {
				for (int i=mList.size()-1; i>=0; i--) {
					ImageInfo info = mList.get(i);
					if (info.listener == listener) {
						info.canceled = true;
						mList.remove(i);
					}
				}
			}
		}

		/* URL을 기준으로 이미지 다운로드 요청을 취소한다. */
		public void cancelDownload(String url) {
			synchronized(mList) {
				for (int i=mList.size()-1; i>=0; i--) {
					ImageInfo info = mList.get(i);
					if (info.imageURL.equalsIgnoreCase(url)) {
						info.canceled = true;
						mList.remove(i);
					}
				}
			}			
		}
		
		
		public int imageListCount() {
			synchronized (mList) {
				return mList.size();
			}
		}
	}
	
	/**
	 * Carries both the request (URL, target box, flags, listener) and the result (localPath,
	 * bitmap) back to the listener.
	 */
	public static class ImageInfo {
		public String imageURL;
		public String localPath;
		/**
		 * Target box for decodingImage. A value of 0 in either dimension means decode at full
		 * size.
		 */
		public int width;
		public int height;
		public Bitmap bitmap;
		public int param1;
		public String param2;
		/**
		 * When false, no Bitmap is made and the listener gets only localPath.
		 */
		public boolean decoding;
		public boolean deleteAfterDecoding = false;
		/**
		 * When true, decoded Bitmaps are stored in and reused from the in-memory cache, and
		 * notifyResult does not recycle them after a cancel.
		 */
		public boolean caching = false;
		public ImageDownloadManagerListener listener = null;
		
		/**
		 * Set by cancelDownload and read by notifyResult and by DecodingProc's final removal. The
		 * outer class reaches these private fields directly.
		 */
		private boolean canceled = false;
		private boolean downloading = false;
	}
	
	
	/**
	 * Same existence and non-empty test as checkCacheFile, without logging. It confirms that a
	 * download attempt actually produced data.
	 */
	private boolean checkValid(String localPath) {
		boolean isValid = false;
		
		File file = new File(localPath);
		if (file.exists() && file.length() != 0) {  
			isValid = true;
		}
		
		return isValid;
	}
}
