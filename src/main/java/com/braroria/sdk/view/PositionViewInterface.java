/*
 * Declares four corner constants, plus methods that place a view at a corner with offsets and read
 * its coordinates.
 */
package com.braroria.sdk.view;

public interface PositionViewInterface {
	
	public static final int LEFT_TOP = 1;
	public static final int RIGHT_TOP = 2;
	public static final int LEFT_BOTTOM = 3;
	public static final int RIGHT_BOTTOM = 4;
	
	public void setPosition(int position, int distanceX, int distanceY);
	public int getXPosition(int position);
	public int getYPosition(int position);
	
}
