/*
 * Stand-in for the GUI designer's layout library that the applets were laid out with, which no
 * reachable registry serves: a component is placed on each axis by its Constraints.
 */
package org.dyno.visual.swing.layouts;

/** Places a component on one axis of its parent. */
public abstract class Alignment {

	/** Returns the start and the length inside a parent of the given extent. */
	abstract int[] place(int extent, int preferred);

	/** Returns the extent that the parent needs for this component. */
	abstract int needs(int preferred);
}
