// Stands in for the support library's android.support.v4.app.FragmentManager: a wrapper over the
// activity's platform FragmentManager.
package android.support.v4.app;

import java.util.List;

public class FragmentManager {
    private final android.app.FragmentManager platform;

    public FragmentManager(android.app.FragmentManager platform) {
        this.platform = platform;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform.beginTransaction());
    }

    /** The support Fragment held under this tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = platform.findFragmentByTag(tag);
        return fragment instanceof Fragment ? (Fragment) fragment : null;
    }

    /**
     * For ViewPager: adds the pages not yet added into the container, each tagged with its class's
     * simple name, shows the page at position and hides the others, all at once.
     */
    public void showPage(int containerId, List<Fragment> pages, int position) {
        android.app.FragmentTransaction transaction = platform.beginTransaction();
        // Reordered transactions run shared-element transitions, which fail on pages restored
        // without a view yet.
        transaction.setReorderingAllowed(false);
        for (int i = 0; i < pages.size(); i++) {
            Fragment page = pages.get(i);
            if (!page.isAdded())
                transaction.add(containerId, page, page.getClass().getSimpleName());
            if (i == position)
                transaction.show(page);
            else
                transaction.hide(page);
        }
        transaction.commit();
        platform.executePendingTransactions();
    }
}
