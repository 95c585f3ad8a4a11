/*
 * Works out whether the system notification style uses light or dark text, so callers can pick a
 * matching layout. resolveTextColor fills the static cachedColor in one of two ways. For an
 * AppCompatActivity context it inflates the default notification layout. Otherwise it applies a
 * built notification's content RemoteViews and reads the title text's color. isDarkTheme then asks
 * whether that color is near black. When no view carries the title id, forEachView walks the tree
 * to find either the text matching a known title or the largest text.
 */
package com.wh2007.common.audio;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.wh2007.open.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知栏文字颜色工具类
 */

public class NotificationTextColor {
    /**
     * Shared cache of the resolved color, where -1 means not yet resolved. Every failure path also
     * returns -1, so the lookup is retried on the next call. As a color, -1 is opaque white, so a
     * failed lookup makes isDarkTheme return true.
     */
    private static int cachedColor = -1;

    /**
     * Builds an empty notification, inflates the layout id of its content view and reads the title
     * TextView's color, falling back to the largest text. Any exception, including a missing
     * content view, yields -1.
     */
    private static int textColorFromInflatedLayout(Context context) {
        try {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            Notification notification = builder.build();
            int layoutId = notification.contentView.getLayoutId();
            final ViewGroup layoutView = (ViewGroup) LayoutInflater.from(context)
                    .inflate(layoutId, null);
            TextView titleView = layoutView.findViewById(android.R.id.title);
            if (titleView == null)
                return findLargestTextColor(layoutView);
            else
                return titleView.getCurrentTextColor();
        } catch (Exception ignored) {
        }

        return -1;
    }

    private static int textColorFromNotification(Context context) {
        final String NOTIFICATION_TITLE = "notification_title";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(NOTIFICATION_TITLE);

        Notification notification = builder.build();

        try {

            // apply builds real views from the RemoteViews. The title string set above lets the
            // visitor find the title TextView by its text when android.R.id.title is absent.
            ViewGroup layoutView = (ViewGroup) notification.contentView.apply(context,
                    new FrameLayout(context));
            TextView titleView = layoutView.findViewById(android.R.id.title);
            if (titleView == null) {
                forEachView(layoutView, new ViewVisitor() {
                    @Override
                    public void visit(View view) {
                        if (!(view instanceof TextView))
                            return;

                        TextView textView = (TextView) view;
                        if (NOTIFICATION_TITLE.equals(textView.getText().toString()))
                            cachedColor = textView.getCurrentTextColor();
                    }
                });
                // The visitor writes cachedColor directly, so the result is the color of the last
                // matching TextView. If nothing matched, it is the previous cache value, which is
                // -1 when reached from resolveTextColor.
                return cachedColor;
            } else
                return titleView.getCurrentTextColor();
        } catch (Exception e) {
            // 失败时改用解析布局的方式
            LogUtil.error("NotificationColor", "", e.toString());
        }

        // Reached only after an exception above; the inflated-layout route is tried instead.
        return textColorFromInflatedLayout(context);

    }

    public static boolean isDarkTheme(Context context) {
        // True when the text color is not near black, meaning the shade draws light text.
        return !isColorSimilar(Color.BLACK, resolveTextColor(context));
    }

    private static int resolveTextColor(Context context) {

        try {
            if (cachedColor == -1) {
                if ((context instanceof AppCompatActivity)) {
                    cachedColor = textColorFromInflatedLayout(context);
                } else {
                    cachedColor = textColorFromNotification(context);
                }
            }

        } catch (Exception ignored) {
        }
        return cachedColor;
    }

    private interface ViewVisitor {
        void visit(View view);
    }

    private static void forEachView(View view,
                             ViewVisitor visitor) {
        if (view == null || visitor == null)
            return;

        visitor.visit(view);
        if (view instanceof ViewGroup) {
            ViewGroup layoutView = (ViewGroup) view;
            for (int i = 0; i < layoutView.getChildCount(); i++) {
                forEachView(layoutView.getChildAt(i), visitor);
            }
        }
    }

    private static int findLargestTextColor(View view) {
        if (view == null)
            return -1;

        List<TextView> texts = collectTextViews(view);
        final int index = indexOfLargestText(texts);
        return index != Integer.MIN_VALUE ? texts.get(index).getCurrentTextColor() : -1;
    }

    private static int indexOfLargestText(List<TextView> list) {
        int index = Integer.MIN_VALUE;
        // Starting below any real size makes the first TextView win. A later one replaces it only
        // when strictly larger, so ties keep the earliest. An empty list returns
        // Integer.MIN_VALUE, which findLargestTextColor maps to -1.
        float size = Integer.MIN_VALUE;
        int currentIndex = 0;
        for (TextView textView : list) {
            if (size < textView.getTextSize()) {
                index = currentIndex;
                size = textView.getTextSize();
            }
            currentIndex++;
        }
        return index;
    }

    private static List<TextView> collectTextViews(View view) {
        final List<TextView> textViews = new ArrayList<>();
        forEachView(view, new ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view instanceof TextView)
                    textViews.add((TextView) view);
            }
        });
        return textViews;
    }

    private static boolean isColorSimilar(int baseColor, int color) {
        int simpleBaseColor = baseColor | 0xff000000;
        int simpleColor = color | 0xff000000;
        int baseRed = Color.red(simpleBaseColor);
        int baseGreen = Color.green(simpleBaseColor);
        int baseBlue = Color.blue(simpleBaseColor);
        int red = Color.red(simpleColor);
        int green = Color.green(simpleColor);
        int blue = Color.blue(simpleColor);
        // Euclidean RGB distance with alpha forced opaque. Measured against black, gray
        // (100,100,100) gives 173.2 (similar) and (128,128,128) gives 221.7 (not similar).
        double distance = Math.sqrt((baseRed - red) * (baseRed - red) + (baseGreen - green)
                * (baseGreen - green) + (baseBlue - blue) * (baseBlue - blue));
        return distance < 180.0;
    }
}
