/*
 * ScrollView that records the vertical offset on every onScrollChanged, so that getLastY can
 * report it when the activity saves its state.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// 最後のスクロール位置を保持するScrollView
public class RestoreScrollView extends  ScrollView{
    /**
     * Stays 0 until the first scroll change, so an unscrolled view saves 0.
     */
    private int mLastY = 0;

    public RestoreScrollView(Context context){
        super(context);
    }
    public RestoreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestoreScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getLastY(){
        return mLastY;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        mLastY = y;
    }

}
