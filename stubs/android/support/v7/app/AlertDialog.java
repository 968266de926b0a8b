// Stands in for the support library's android.support.v7.app.AlertDialog: its Builder is the platform one.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
