package com.example.choosephotos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageHelper  {
    public boolean isEmpty = false;
    public List<ImageItem> imageItemList;
    public List<ImageBucket> imageBucketList = new ArrayList<ImageBucket>();

    /**
     * Each child of path becomes a bucket, in reverse listing order. It returns null when path is
     * missing or has no children. Buckets accumulate in imageBucketList across calls.
     */
    public List<ImageBucket> getImageBuckets(String path){
    	List<ImageBucket> buckets = null;
        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int i = files.length - 1; i >= 0; i--) {
                    File child = files[i];
                    ImageBucket item = new ImageBucket();
                    item.imageList = getImageItems(child.getAbsolutePath());
                    item.bucketName = child.getName();
                    // isEmpty was just set by getImageItems for this child, so buckets with no
                    // entries are skipped.
                    if (!isEmpty) imageBucketList.add(item);
                }
                buckets = imageBucketList;
            }
        }
        return buckets;
    }


    /**
     * 得到图片集里的图片
     */
    public List<ImageItem> getImageItems(String bucketPath) {
        imageItemList = null;
        imageItemList = new ArrayList<ImageItem>();
        File file = new File(bucketPath);
        File[] files = file.listFiles();
        // listFiles() returns null for plain files or unreadable directories
        if (files == null) {
            files = new File[0];
        }
        // Records whether the bucket just scanned had no entries. getImageBuckets reads it right
        // after the call.
        if (files.length == 0) {
            isEmpty = true;
        } else {
            isEmpty = false;
        }
        for (int i = files.length - 1; i >= 0; i--) {
            File child = files[i];
            ImageItem item = new ImageItem();
            item.imageId = child.getName();
            item.imagePath = child.getAbsolutePath();
            imageItemList.add(item);
        }
        return imageItemList;
    }

}
