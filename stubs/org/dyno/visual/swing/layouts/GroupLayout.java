/*
 * Stand-in for the GUI designer's layout library that the applets were laid out with, which no
 * reachable registry serves: a component is placed on each axis by its Constraints.
 */
package org.dyno.visual.swing.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/** Lays out each component by the Constraints it was added with. */
public class GroupLayout implements LayoutManager2 {

	private final Map<Component, Constraints> constraints = new HashMap<Component, Constraints>();

	public void addLayoutComponent(Component comp, Object constraint) {
		constraints.put(comp, (Constraints) constraint);
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		for (Component comp : parent.getComponents()) {
			Constraints c = constraints.get(comp);
			if (c != null) {
				Dimension preferred = comp.getPreferredSize();
				int[] x = c.horizontal.place(width, preferred.width);
				int[] y = c.vertical.place(height, preferred.height);
				comp.setBounds(insets.left + x[0], insets.top + y[0], x[1], y[1]);
			}
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		Dimension size = new Dimension();
		for (Component comp : parent.getComponents()) {
			Constraints c = constraints.get(comp);
			if (c != null) {
				Dimension preferred = comp.getPreferredSize();
				size.width = Math.max(size.width, c.horizontal.needs(preferred.width));
				size.height = Math.max(size.height, c.vertical.needs(preferred.height));
			}
		}
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		return size;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
