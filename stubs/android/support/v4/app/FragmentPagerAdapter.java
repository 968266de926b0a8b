// Stands in for the support library's android.support.v4.app.FragmentPagerAdapter: supplies the pages
// and titles of a ViewPager.
package android.support.v4.app;

public abstract class FragmentPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** The manager the ViewPager adds the pages through. */
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }
}
