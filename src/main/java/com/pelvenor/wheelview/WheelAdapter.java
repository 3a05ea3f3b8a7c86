package com.pelvenor.wheelview;

/**
 * Wheel adapter.
 */
public interface WheelAdapter {
	
	/** Getter for widget item count 
	 * 小部件项的getter计数
	 * */
	int getItemsCount();
	
	/**
	 * Getter for a widget item
	 * 小部件项的getter
	 * 
	 * @param index
	 *            the item index
	 * @return the widget item text
	 */
	String getItem(int index);
	
	/**
	 * Getter for maximum widget item length.
	 * Getter的最大部件项长度。
	 * @return the maximum length
	 */
	int getMaximumLength();
	
}
