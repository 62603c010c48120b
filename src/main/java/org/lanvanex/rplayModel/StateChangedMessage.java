package org.lanvanex.rplayModel;

/**
 * Carries the Player state just entered, one of Player's state constants.
 */
public class StateChangedMessage {
	
	public int newState;

	public StateChangedMessage(int newState){
		this.newState = newState;
	}

}
