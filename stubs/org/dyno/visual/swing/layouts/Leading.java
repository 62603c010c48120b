/*
 * Stand-in for the GUI designer's layout library that the applets were laid out with, which no
 * reachable registry serves: a component is placed on each axis by its Constraints.
 */
package org.dyno.visual.swing.layouts;

/** Puts a component at pos with the given size, or with its preferred size. */
public class Leading extends Alignment {

	private final int pos;
	private final int size;

	public Leading(int pos, int size, int minGap, int maxGap) {
		this.pos = pos;
		this.size = size;
	}

	public Leading(int pos, int minGap, int maxGap) {
		this(pos, -1, minGap, maxGap);
	}

	int[] place(int extent, int preferred) {
		return new int[] { pos, size < 0 ? preferred : size };
	}

	int needs(int preferred) {
		return pos + place(0, preferred)[1];
	}
}
