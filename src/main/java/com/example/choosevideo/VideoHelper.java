/*
 * Builds buckets of video items from a folder tree: each direct child of the given path becomes a
 * bucket, and each file inside a child becomes a VideoItem with its name and absolute path.
 * Children are read in the reverse of the order listFiles returns. getVideoItems leaves its
 * emptiness result in the shared isEmpty flag, which getVideoBuckets reads right after each call
 * to drop empty buckets.
 */
package com.example.choosevideo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoHelper {
	public List<VideoItem> videoItemList;
	public boolean isEmpty = false;
	/**
	 * Created once, so repeated getVideoBuckets calls on the same helper append to the same list.
	 */
	public List<VideoBucket> videoBucketList = new ArrayList<VideoBucket>();

	public List<VideoBucket> getVideoBuckets(String path) {
		File file = new File(path);
		if (file.exists()) {
			File[] files = file.listFiles();

			if (files.length != 0) {
				for (int i = files.length - 1; i >= 0; i--) {
					File child = files[i];
					VideoBucket videoBucket = new VideoBucket();
					videoBucket.videoList = getVideoItems(child
							.getAbsolutePath());
					videoBucket.bucketName = child.getName();
					// empty buckets are skipped
					if (isEmpty == false) {
						videoBucketList.add(videoBucket);
					}
				}

				return videoBucketList;
			}
			// A path that exists but has no children gives null, as does a missing path.
			return null;
		} else {
			return null;
		}
	}

	public List<VideoItem> getVideoItems(String bucketPath) {
		videoItemList = null;
		videoItemList = new ArrayList<VideoItem>();

		File file = new File(bucketPath);
		File[] files = file.listFiles();
		if (files.length == 0) {
			isEmpty = true;
		} else {
			isEmpty = false;
		}
		for (int i = files.length - 1; i >= 0; i--) {
			File child = files[i];
			VideoItem videoItem = new VideoItem();
			videoItem.videoName = child.getName();
			videoItem.videoPath = child.getAbsolutePath();
			videoItemList.add(videoItem);
		}
		return videoItemList;
	}

	public Bitmap getVideoThumbnail(String filePath) {
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// The no-argument form returns a representative frame; any failure leaves the result
			// null, and the finally block releases the retriever either way.
			bitmap = retriever.getFrameAtTime();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
