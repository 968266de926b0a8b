// Stands in for the support library's android.support.constraint.ConstraintLayout: a plain RelativeLayout
// (no constraint attributes; lay children out with RelativeLayout's).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
