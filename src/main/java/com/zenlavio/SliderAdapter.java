/*
 * Pages through a fixed array of layout resources, one page per id, inflating a page's layout when
 * the pager asks for it and removing that view when the pager drops it.
 */
package com.zenlavio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;

    int[] layoutIds;

    public SliderAdapter(Context context, int[] layoutIds) {
        this.context = context;
        this.layoutIds = layoutIds;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);

    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the view is added to the container by hand on the next
        // line.
        View view = inflater.inflate(layoutIds[position],container,false);

        container.addView(view);

        return view;
    }
}
