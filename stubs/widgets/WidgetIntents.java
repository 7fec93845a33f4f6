// Stand-in for the home-widget plugin's launch intent, which lives outside this repository.
package widgets;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class WidgetIntents {
    private WidgetIntents() {
    }

    /** Opens the app's launch activity. */
    public static PendingIntent getOpenAppIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
