/*
 * Serves a fixed list of prebuilt page views to a ViewPager. It adds a page's view to the
 * container when the page is instantiated and removes the same view when it is destroyed, using
 * the view itself as the page key.
 */
package com.example.administrator.wingcool_gt9_apk;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 页面切换适配器
 */
public class MyPagerAdapter extends PagerAdapter {

    private ArrayList<View> viewLists;

    // 构造方法
    public MyPagerAdapter(){
        super();
    }

    // 参数是每个页面的数据
    public MyPagerAdapter(ArrayList<View> viewLists) {
        this.viewLists = viewLists;
    }

    // 返回View的数量
    @Override
    public int getCount() {
        return viewLists.size();
    }

    // 初始化position位置的界面
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewLists.get(position));
        return viewLists.get(position);
    }

    // 判断初始化的界面和new出来的界面是否是同一个
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key.
        return view == object;
    }

    // 销毁指定position位置的界面
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewLists.get(position));
    }
}
