package com.example.choosephotos;

import java.util.List;

/**
 * One day folder (yyyyMMdd) under the device's pic/ folder and the snapshots in it.
 */
public class ImageBucket {
	public String bucketName;
	public List<ImageItem> imageList;
}
