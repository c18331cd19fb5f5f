/*
 * Supplies a ViewPager with one image page per drawable in the given list. getCount reports the
 * list size. instantiateItem inflates a page layout, puts the drawable at that position into its
 * ImageView, adds the page to the container and returns it; destroyItem removes it again. Because
 * the inflated view itself is the page key, isViewFromObject only checks identity.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.util.Logger;

public class ViewPagerAdapter extends PagerAdapter {
    private static final String TAG = "ViewPagerAdapter";

    /**
     * Held as passed, not copied; getCount and instantiateItem read it directly.
     */
    List<Drawable> drawables;
    Context context;

    public ViewPagerAdapter(List<Drawable> drawables, Context context) {
        this.drawables = drawables;
        this.context = context;
    }

    @Override
    public int getCount() {

        return drawables.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Logger.d(TAG,"instantiateItem=>"+position);

        View view = LayoutInflater.from(context).inflate(R.layout.pager_adapter, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.pagerAdapterImageView);

        imageView.setImageDrawable(drawables.get(position));
        // The pager keeps only a few pages as children, so the page position is no valid child index
        container.addView(view);

        return view;

    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Logger.d(TAG,"destroyItem=>"+position);

        // The object is the view that instantiateItem returned, so casting it and removing it
        // undoes that addView.
        container.removeView((View) object);
    }
}
