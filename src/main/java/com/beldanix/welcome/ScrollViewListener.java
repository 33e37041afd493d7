/*
 * Callback contract receiving a pair of integer x and y values.
 */
package com.beldanix.welcome;

public interface ScrollViewListener {
	void scrollViewlistener(int x, int y);
}
