/*
 * Carries the speed multiplier, the inverse of Player's delay ratio, to observers.
 */
package org.lanvanex.rplayModel;

public class SpeedChangeMessage {
	
	double speedRatio;

	public SpeedChangeMessage(double speedRatio){
		this.speedRatio = speedRatio;
		
	}
	
	public double getSpeedRatio() {
		return speedRatio;
	}

	public void setSpeedRatio(double speedRatio) {
		this.speedRatio = speedRatio;
	}

}
