package org.lanvanex.rplayModel;

/**
 * Carries the slider's range, 0 to the frame count, when a recording is opened.
 */
public class JSliderMinMaxChangeMessage {
	
	int min;
	int max;

	public JSliderMinMaxChangeMessage(int min, int max){
		this.min = min;
		this.max = max;
	}
	
	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

}
