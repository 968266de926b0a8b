// Stands in for the support library's android.support.v4.app.DialogFragment: the platform DialogFragment does the work.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
