/*
 * Backs a ViewPager with a list of ready-made views. instantiateItem adds the view at a position
 * to the container and destroyItem removes it; the view itself serves as the page's key. After
 * addView the caller must call notifyDataSetChanged, or the pager sees the count change
 * unannounced; removeView calls it itself.
 */
package popup;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pages are views kept in a list; a view no longer in the list reports POSITION_NONE so the pager
 * drops it on the next notifyDataSetChanged.
 */
public class PopupPagerAdapter extends PagerAdapter {

    private final ArrayList<View> views = new ArrayList<>();

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = views.indexOf(object);
        // After the page at index 1 of three is removed, the old view at 2 now reports 1, and the
        // removed view reports POSITION_NONE.
        return index == -1 ? POSITION_NONE : index;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so it must not sit in another container while shown
        // here.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    public void addView(View view, int index) {
        views.add(index, view);
    }

    public int removeView(ViewPager pager, View view) {
        // A view not in the list gives -1, and removing at -1 throws IndexOutOfBoundsException.
        return removeView(pager, views.indexOf(view));
    }

    public int removeView(ViewPager pager, int position) {
        views.remove(position);
        notifyDataSetChanged();
        return position;
    }

    public View getView(int position) {
        return views.get(position);
    }

    public ArrayList<View> getAllViews() {
        // Returns the live list, not a copy; changing it bypasses notifyDataSetChanged.
        return views;
    }
}
