// Stand-in for AndroidX Core's NotificationCompat (only the members this app calls).
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/** Builds real platform notifications (Notification.Builder and its styles). */
public class NotificationCompat {
    public static final String CATEGORY_MESSAGE = "msg";
    public static final int PRIORITY_HIGH = 1;

    protected NotificationCompat() { }

    public abstract static class Style {
        Style() { }

        abstract Notification.Style toPlatform();
    }

    public static class BigTextStyle extends Style {
        private CharSequence text;

        public BigTextStyle bigText(CharSequence text) { this.text = text; return this; }

        @Override
        Notification.Style toPlatform() { return new Notification.BigTextStyle().bigText(text); }
    }

    public static class BigPictureStyle extends Style {
        private Bitmap picture;
        private CharSequence summary;

        public BigPictureStyle bigPicture(Bitmap picture) { this.picture = picture; return this; }

        public BigPictureStyle setSummaryText(CharSequence summary) { this.summary = summary; return this; }

        @Override
        Notification.Style toPlatform() {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(picture);
            return summary == null ? style : style.setSummaryText(summary);
        }
    }

    public static class Builder {
        private final Notification.Builder b;
        private int priority;
        private Style style;

        public Builder(Context context, String channelId) { b = new Notification.Builder(context, channelId); }

        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }

        public Builder setColor(int argb) { b.setColor(argb); return this; }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }

        public Builder setStyle(Style style) { this.style = style; return this; }

        public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }

        public Builder setAutoCancel(boolean autoCancel) { b.setAutoCancel(autoCancel); return this; }

        public Builder setCategory(String category) { b.setCategory(category); return this; }

        public Builder setPriority(int priority) { this.priority = priority; return this; }

        public Builder setLargeIcon(Bitmap icon) { b.setLargeIcon(icon); return this; }

        @SuppressWarnings("deprecation")
        public Notification build() {
            Notification n = b.setStyle(style == null ? null : style.toPlatform()).build();
            n.priority = priority;
            return n;
        }
    }
}
