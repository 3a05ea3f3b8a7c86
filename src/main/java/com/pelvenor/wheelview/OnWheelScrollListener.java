package com.pelvenor.wheelview;

/**
 * 处理滑轮滚动事件的接口
 */
public interface OnWheelScrollListener {
    /**
     * 滚动开始.
     * 
     * @param wheel
     *            the wheel view
     */
    void onScrollingStarted(WheelView wheel);
    
    /**
     * 滚动结束.
     * 
     * @param wheel 已更改滑轮视图
     */
    void onScrollingFinished(WheelView wheel);
}
