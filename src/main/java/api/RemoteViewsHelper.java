package api;

import android.content.res.ColorStateList;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * The Android 12 (API 31) RemoteViews calls the habit widget makes.
 */
public final class RemoteViewsHelper {
    private RemoteViewsHelper() {
    }

    /** Views that the launcher picks from by the widget's current size. */
    public static RemoteViews createResponsiveViews(Map<SizeF, RemoteViews> views) {
        return new RemoteViews(views);
    }

    public static RemoteViews.RemoteCollectionItems.Builder createCollectionBuilder() {
        return new RemoteViews.RemoteCollectionItems.Builder();
    }

    public static void addCollectionItem(RemoteViews.RemoteCollectionItems.Builder builder, long id, RemoteViews views) {
        builder.addItem(id, views);
    }

    /** Tints the progress bar's progress. */
    public static void setProgressTint(RemoteViews views, int viewId, ColorStateList tint) {
        views.setColorStateList(viewId, "setProgressTintList", tint);
    }
}
