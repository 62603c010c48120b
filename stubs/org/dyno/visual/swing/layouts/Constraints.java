/*
 * Stand-in for the GUI designer's layout library that the applets were laid out with, which no
 * reachable registry serves: a component is placed on each axis by its Constraints.
 */
package org.dyno.visual.swing.layouts;

/** A component's place on the horizontal and on the vertical axis. */
public class Constraints {

	final Alignment horizontal;
	final Alignment vertical;

	public Constraints(Alignment horizontal, Alignment vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
	}
}
