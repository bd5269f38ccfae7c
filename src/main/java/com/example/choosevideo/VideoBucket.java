package com.example.choosevideo;

import java.util.List;

/**
 * One day folder (yyyyMMdd) under the device's video/ folder and the recordings in it.
 */
public class VideoBucket {
	public String bucketName;
	public List<VideoItem> videoList;
}
