package com.pelvenor.wheelview;

/**
 * 滑轮视图改变侦听器接口
 * */
public interface OnWheelChangedListener {
	/**
	 * 更改回调方法
	 * 此方法被回调时说明滑轮的新位置已建立
	 * @param wheel 已更改滑轮视图
	 * @param oldValue 旧值
	 * @param newValue 新值
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
