package org.lanvanex.rplayModel;

/**
 * The frame just read, for the slider.
 */
public class JSliderValueChangeMessage {
	
	int value;

	public JSliderValueChangeMessage(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}

}
