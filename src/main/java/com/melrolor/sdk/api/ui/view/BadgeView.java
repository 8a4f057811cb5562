package com.melrolor.sdk.api.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count badge laid over a target view inside the target's FrameLayout parent; a count of 0 or
 * less hides it.
 */
public class BadgeView extends TextView {
    private int widthDp;
    private int heightDp;
    /**
     * Used when setBadgeLayout is never called. Gravity.TOP is 48 and RIGHT is 5, so 48 | 5 gives
     * 53.
     */
    private int badgeGravity = Gravity.TOP | Gravity.RIGHT;
    private int marginDp;

    public BadgeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Round red badge by default, hidden until a positive count is set.
        setBadgeStyle(1);
        setVisibility(GONE);
    }

    /**
     * @param width   badge width in dp
     * @param height  badge height in dp
     * @param gravity place in the target's parent, e.g. 53 for top|right
     * @param margin  margin in dp on every side
     */
    public BadgeView setBadgeLayout(int width, int height, int gravity, int margin) {
        this.widthDp = width;
        this.heightDp = height;
        this.badgeGravity = gravity;
        this.marginDp = margin;
        return this;
    }

    public BadgeView setBadgeTextSize(int sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }

    public BadgeView setBadgeCount(int count) {
        setText(String.valueOf(count));
        // A count of zero or less still sets the text but hides the badge.
        setVisibility(count > 0 ? VISIBLE : GONE);
        return this;
    }

    /**
     * @param style 1 a round badge, otherwise a rectangle with small corners
     */
    public BadgeView setBadgeStyle(int style) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        if (style == 1) {
            background.setShape(GradientDrawable.OVAL);
        } else {
            // 3 dp of corner radius, which is 6 px on a screen of density 2.
            background.setCornerRadius(dp(3));
        }
        setBackground(background);
        return this;
    }

    /**
     * Adds the badge over the target; the target must sit in a FrameLayout.
     */
    public BadgeView setTargetView(View target) {
        // The layout params are built now, so call setBadgeLayout first; later changes do not
        // reach them. With any other parent, or none, the badge is never attached and never shows.
        if (target != null && target.getParent() instanceof FrameLayout) {
            ((FrameLayout) target.getParent()).addView(this, createLayoutParams());
        }
        return this;
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                widthDp > 0 ? dp(widthDp) : FrameLayout.LayoutParams.WRAP_CONTENT,
                heightDp > 0 ? dp(heightDp) : FrameLayout.LayoutParams.WRAP_CONTENT, badgeGravity);
        int margin = dp(marginDp);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    private int dp(int value) {
        // The cast truncates: 3 dp at density 2.75 is 8.25 px, which becomes 8.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
