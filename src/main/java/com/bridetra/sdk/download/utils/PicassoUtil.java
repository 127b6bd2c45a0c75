/*
 * Wraps Universal Image Loader's shared ImageLoader in a lazily created singleton whose
 * constructor configures and initialises it once, so the context given on the first getInstance
 * call decides the cache directory and loader setup. show loads a URL into an ImageView through
 * that loader and falls back to a drawable found by name when loading fails. clearImgMemory
 * empties the loader's memory cache on request.
 */
package com.bridetra.sdk.download.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * 图片加载工具
 */
public class PicassoUtil{
	/**
	 * Created on the first getInstance call and kept for the life of the process; a context passed
	 * on later calls does not reconfigure anything.
	 */
	private static PicassoUtil instance;
	private Context mContext;
	private ImageLoader imageLoader;  //通用图片加载器

	/**
	 * Synchronized so two threads making the first call at once cannot both build an instance and
	 * initialise the loader twice.
	 */
	public static synchronized PicassoUtil getInstance(Context context) {
		if(instance == null){
			instance = new PicassoUtil(context);
		}
		return instance;
	}

	private PicassoUtil(Context context) {
		imageLoader = ImageLoader.getInstance();
		// 建立缓存目录
		File cacheDir = StorageUtils.getOwnCacheDirectory(context,"bridetra/cache");  //这个表示在sdcard根目录创建一个duoku文件夹cache文件夹用来存储缓存图片。
		// Defaults for every display call: the view keeps its old image while loading, each load
		// waits 1000 ms before starting, and bitmaps decode as RGB_565 (2 bytes per pixel instead
		// of 4). Memory caching is off in these defaults, so only the disc cache keeps images for
		// calls that use them.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
								.resetViewBeforeLoading(false)
								.delayBeforeLoading(1000)
								.cacheInMemory(false)  //内存不缓存图片
								.cacheOnDisc(true)     //sd卡缓存图片
								.bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
								.build();

		// Three download threads take tasks in first-in-first-out order. The memory cache holds 2
		// * 1024 * 1024 = 2,097,152 bytes, and the disc cache in cacheDir has no size limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
								.threadPoolSize(3)
								.defaultDisplayImageOptions(options)
								.threadPriority(4)
								.tasksProcessingOrder(QueueProcessingType.FIFO)
								.denyCacheImageMultipleSizesInMemory()
								.memoryCache(new LruMemoryCache(2 * 1024 * 1024))  //缓存大小
								.discCache(new UnlimitedDiscCache(cacheDir))       //缓存路径
								.imageDownloader(new BaseImageDownloader(context))
								.imageDecoder(new BaseImageDecoder(false))
								.build();
		// init must run before any displayImage call; it runs here once because the constructor
		// only runs once.
		if(imageLoader != null){
			imageLoader.init(config);
		}
	}

	/**
	 * Reaches the loader through getInstance(mContext), which returns the existing shared
	 * instance. On failure the view gets the drawable named "dk_download_nothing_icon", looked up
	 * through ResourceUtil; on success the decoded bitmap is set directly.
	 */
	public void show(final Context mContext, String url, final ImageView imageGoods){
		PicassoUtil picassoUtil = PicassoUtil.getInstance(mContext);
		picassoUtil.getImageLoader().displayImage(url, imageGoods,new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String s, View view) {

			}
			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason) {
				((ImageView)view).setImageResource(ResourceUtil.getDrawableId(mContext, "dk_download_nothing_icon"));
			}
			@Override
			public void onLoadingComplete(String imageUri,View view, Bitmap loadedImage) {
				((ImageView)view).setImageBitmap(loadedImage);
			}
			@Override
			public void onLoadingCancelled(String s, View view) {
			}
		});
	}


	/**
	 * 获取ImageLoader
	 */
	public ImageLoader getImageLoader(){
		if (imageLoader != null) {
			return imageLoader;
		}
		return null;
	}

	/**
	 * 清除imageloader内存
	 */
	public void clearImgMemory(){
		// Any exception from clearing is caught and dropped, so callers never see a failure here.
		if (imageLoader != null) {
			try {
				imageLoader.clearMemoryCache();
			} catch (Exception e) {
			}
		}
	}
}
