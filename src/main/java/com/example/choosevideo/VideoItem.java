package com.example.choosevideo;

import java.io.Serializable;

/**
 * One recording file: its name (HHmmss.mp4) and full path. Travels in intents to videoPlay.
 */
public class VideoItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String videoName;
	public String videoPath;
	private boolean isSelected = false;

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
