// Stands in for the support library's android.support.v4.app.ShareCompat: builds a chooser over an
// ACTION_SEND intent.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class ShareCompat {
    public static class IntentBuilder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);

        public static IntentBuilder from(Activity activity) {
            // The activity is ignored; the library's builder records it as the intent's calling
            // activity.
            return new IntentBuilder();
        }

        public IntentBuilder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public IntentBuilder setStream(Uri streamUri) {
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            return this;
        }

        public Intent createChooserIntent() {
            return Intent.createChooser(intent, null);
        }
    }
}
