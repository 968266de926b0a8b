// Stands in for the support library's android.support.v4.view.ViewPager: a row of page-title buttons
// above the pages; tapping a title shows its page. The pager itself is the pages' container.
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends LinearLayout {
    private final LinearLayout titles;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The pages are added into this view by its id.
        if (getId() == NO_ID)
            setId(generateViewId());
        titles = new LinearLayout(context);
        addView(titles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds every page of the adapter at once and shows the first. */
    public void setAdapter(final FragmentPagerAdapter adapter) {
        final List<Fragment> pages = new ArrayList<>();
        titles.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            pages.add(adapter.getItem(i));
            final int position = i;
            Button title = new Button(getContext());
            title.setText(adapter.getPageTitle(i));
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPage(adapter, pages, position);
                }
            });
            titles.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showPage(adapter, pages, 0);
    }

    private void showPage(FragmentPagerAdapter adapter, List<Fragment> pages, int position) {
        adapter.getFragmentManager().showPage(getId(), pages, position);
        for (int i = 0; i < titles.getChildCount(); i++)
            titles.getChildAt(i).setSelected(i == position);
    }

    /** Does nothing: every page stays alive anyway. */
    public void setOffscreenPageLimit(int limit) {
    }
}
