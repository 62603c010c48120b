/*
 * Stand-in for the GUI designer's layout library that the applets were laid out with, which no
 * reachable registry serves: a component is placed on each axis by its Constraints.
 */
package org.dyno.visual.swing.layouts;

/** Stretches a component between a leading and a trailing margin, at least min long. */
public class Bilateral extends Alignment {

	private final int lead;
	private final int trail;
	private final int min;

	public Bilateral(int lead, int trail, int min) {
		this.lead = lead;
		this.trail = trail;
		this.min = min;
	}

	int[] place(int extent, int preferred) {
		return new int[] { lead, Math.max(min, extent - lead - trail) };
	}

	int needs(int preferred) {
		return lead + Math.max(min, preferred) + trail;
	}
}
