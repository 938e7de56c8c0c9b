/*
 * Supplies ViewPager pages from parallel title, content and image-resource arrays: getCount uses
 * the title length, instantiateItem inflates viewpager_item for a position, fills it and adds it
 * to the pager, and destroyItem removes that view again.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorvotra.smartdna6.R;

public class ViewPagerAdapter extends PagerAdapter {

    Context context;
    String[] title;
    String[] content;
    int[] images;

    LayoutInflater inflater;
    public ViewPagerAdapter(Context context, String[] title, String[] content, int[] images)
    {
        this.context= context;
        this.title = title;
        this.content = content;
        this.images = images;
    }

    @Override
    public int getCount() {
        // content and images are indexed by the same positions, so each must be at least as long
        // as title.
        return title.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object is the inflated view itself, so identity comparison is enough; the cast
        // requires viewpager_item's root to be a RelativeLayout.
        return view == ((RelativeLayout)o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated unattached because the adapter adds it to the pager itself below.
        View v = inflater.inflate(R.layout.viewpager_item, container, false);

        TextView txt_title = v.findViewById(R.id.title);
        TextView txt_content = v.findViewById(R.id.content);
        txt_title.setText(title[position]);
        txt_content.setText(content[position]);


        ImageView img = v.findViewById(R.id.images);
        img.setImageResource(images[position]);


        ViewPager vp = (ViewPager) container;
        vp.addView(v);


        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager vp = (ViewPager) container;
        RelativeLayout v = (RelativeLayout) object;
        vp.removeView(v);
    }
}
