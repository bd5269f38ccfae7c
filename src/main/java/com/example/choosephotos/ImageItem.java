package com.example.choosephotos;

import java.io.Serializable;

/**
 * One snapshot file: its name (HHmmss.png) and full path. Travels in intents to PicActivity.
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String imageId;
	public String imagePath;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
