/*
 * Shows a draggable floating button in its own window above the host activity and forwards taps on
 * it to a caller's click listener. The constructor adds the window at once. The touch handler
 * moves the window with the finger and, on release, animates it to the nearer left or right edge.
 * The release also starts a three-second timer that swaps in an edge image and dims the button.
 * The touch handler, configuration changes and that timer share the layout params and the
 * onRightSide flag. show, hide and destroy control the button's life after construction.
 */
package com.melrolor.sdk.api.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolor.sdk.api.util.CommonUtils;

/**
 * Describe: 悬浮菜单按钮，可拖动并自动贴边 <br/>
 */
public class FloatingMenuView extends FrameLayout implements View.OnTouchListener {
    public static int sServiceCount = 0;
    public static int sMessageCount = 0;
    private final int mInitialOffset = 100;
    // 悬浮按钮
    private ImageView logoView;

    /**
     * Set on each release by which half of the screen the button was dropped in. Read by
     * configuration changes and the hide timer to choose the edge.
     */
    private boolean onRightSide;
    /**
     * Cleared on each ACTION_DOWN and set once a drag passes the 3 px threshold. The click
     * listener reads it so that the release ending a drag does not count as a tap.
     */
    private boolean moved;
    //是否正在显示
    private boolean showing;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Finger position inside the button at ACTION_DOWN. It is subtracted from raw screen
     * coordinates so the button keeps the same point under the finger while dragging.
     */
    private float downX;
    private float downY;
    /**
     * Stops startHideTimer from creating a second timer while one is pending. cancelHideTimer
     * clears it.
     */
    private boolean hideScheduled;
    private CountDownTimer hideTimer;

    /**
     * 屏幕宽度
     */
    private int screenWidth;

    /**
     * 屏幕高度
     */
    private int screenHeight;

    private BadgeView badgeView;

    public FloatingMenuView(Activity activity, View.OnClickListener listener) {
        super(activity);
        initialize(activity, listener);
    }

    /**
     * 初始化
     *
     * @param activity Activity
     * @param listener 监听器，用于点击事件
     */
    private void initialize(Activity activity, View.OnClickListener listener) {
        context = activity;
        // The window manager is kept because every later position or alpha change goes through
        // updateViewLayout on it.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        // FLAG_NOT_FOCUSABLE leaves key input with the activity, and FLAG_NOT_TOUCH_MODAL passes
        // touches outside the button to the windows behind it.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.x = 0;
        // Starts at the left edge, a quarter of the way down the screen. For example, a 1920 px
        // tall screen gives y = 480.
        layoutParams.y = screenHeight / 4;
        // An attached dialog window needs its parent's token, so it is taken from the activity's
        // decor view. The activity window must already be attached for that token to exist.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        layoutParams.token = activity.getWindow().getDecorView().getWindowToken();

        View contentView = createLogoView(activity, listener);
        this.addView(contentView);

        badgeView = new BadgeView(activity)
                .setBadgeLayout(12, 12, Gravity.TOP | Gravity.RIGHT, 4)
                .setBadgeTextSize(9)
                .setBadgeCount(0)
                .setBadgeStyle(1)
                .setTargetView(contentView);

        // Adding the window here makes the button appear as soon as it is constructed, before show
        // is called.
        windowManager.addView(this, layoutParams);
        // The static counters are shared by all instances and are reset whenever a new button is
        // built.
        sServiceCount = 0;
        sMessageCount = 0;
    }

    /**
     * 当屏幕变化的时候，重新确定 X 轴所在的位置
     *
     * @param newConfig Configuration
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //重新获取屏幕的高宽
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        // Takes the old position before either branch, so a left-side button keeps its x and y
        // after rotation.
        int x = layoutParams.x;
        int y = layoutParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //横屏的处理
                if (onRightSide) {
                    // On the right side the button keeps to the new right edge.
                    layoutParams.x = screenWidth - getWidth();
                    layoutParams.y = y;
                } else {
                    layoutParams.x = x;
                    layoutParams.y = y;
                }
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                //竖屏，与横屏同样处理
                if (onRightSide) {
                    // A right-side button is pinned to the new right edge, using the new screen
                    // width minus its own width.
                    layoutParams.x = screenWidth - getWidth();
                    layoutParams.y = y;
                } else {
                    layoutParams.x = x;
                    layoutParams.y = y;
                }
                break;
        }

        windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
    }

    /**
     * 创建menu布局
     *
     * @param listener 监听器，用于点击事件
     * @return 菜单布局
     */
    private View createLogoView(Context context, final OnClickListener listener) {
        //创建菜单图标
        logoView = new ImageView(context);
        logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo"));
        logoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The touch listener returns false, so the ImageView still runs its own click handling
        // after the drag logic.
        logoView.setOnTouchListener(this);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only reaches the caller when the gesture never passed the drag
                // threshold.
                if (!moved) {
                    listener.onClick(v);
                }
            }
        });

        //预先测量尺寸
        logoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return logoView;
    }

    /**
     * 设置角标显示的数量
     *
     * @param count 数量
     */
    public void setBadgeText(int count) {
        if (badgeView != null) {
            badgeView.setBadgeCount(count);
        }
    }


    // 切边动画
    private void animateToX(int toX) {
        // Animates from the current x to the target over 2 seconds with a bounce at the end. Each
        // frame writes the new x into the layout params and updates the window.
        ValueAnimator animator = ValueAnimator.ofInt(layoutParams.x, toX);
        animator.setDuration(2000);
        animator.setInterpolator(new BounceInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // windowManager becomes null after removeFromWindow, so frames that arrive after
                // destroy do nothing.
                if (layoutParams != null && windowManager != null) {
                    layoutParams.x = (int) animation.getAnimatedValue();
                    windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
                }
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * menu 移动，跟随手指
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {//处理悬浮按钮的touch事件。
        //取消隐藏
        cancelHideTimer();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                // 获取相对View的坐标，即以此View左上角为原点
                downX = event.getX();
                downY = event.getY();

                // Restores the full image and full opacity in case the timer had already dimmed
                // the button to an edge image.
                logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo"));
                layoutParams.alpha = 1f;
                windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                float y = event.getY();
                // Either axis passing 3 px makes the gesture a drag, so its release is no click.
                if (Math.abs(downX - x) > 3.0f || Math.abs(downY - y) > 3.0f) {//判断是否按照某一方向移动
                    moved = true; //判断是否为动作移动
                }
                // Window x follows the finger minus the down offset. For example, rawX 500 with
                // downX 40 gives x = 460. x is not clamped here; the release snaps it back to an
                // edge.
                layoutParams.x = (int) (rawX - downX);
                int newY = (int) (rawY - downY);
                // y is clamped so the whole button stays on screen vertically. With screenHeight
                // 1920 and height 150, newY 1800 becomes 1770 and newY -20 becomes 0.
                if (newY <= 0) {
                    layoutParams.y = 0;
                } else if (newY > screenHeight - getHeight()) {
                    layoutParams.y = screenHeight - getHeight();
                } else {
                    layoutParams.y = newY;
                }
                // 更新悬浮球控件位置
                windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {//离开屏幕时，贴到最近的一边
                // Snaps to the nearer edge using the button's left x. With screenWidth 1080, x =
                // 600 is at least 540, so it goes right to 1080 minus its width.
                if (layoutParams.x >= screenWidth / 2) {
                    onRightSide = true;
                    animateToX(screenWidth - getWidth());
                } else {
                    onRightSide = false;
                    animateToX(0);
                }
                logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo"));
                //延时隐藏
                startHideTimer();
                // 初始化数据
                downX = downY = 0.0f;
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the ImageView's own click detection
        // still sees the down and up.
        return false;
    }

    /**
     * 启动切边隐藏定时器
     */
    private void startHideTimer() {
        if (!hideScheduled) {
            hideScheduled = true;
            // A single three-second countdown. Only onFinish does any work, and the ticks are
            // ignored.
            hideTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    try {
                        // Clearing the timer first resets hideScheduled, so a later show or
                        // release can start a new one.
                        cancelHideTimer();
                        if (logoView != null) {
                            if (onRightSide) {
                                logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo_right"));
                            } else {
                                logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo_left"));
                            }
                            //post到主线程
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (layoutParams != null && windowManager != null) {
                                        if (onRightSide) {
                                            layoutParams.x = screenWidth - getWidth();
                                        } else {
                                            layoutParams.x = 0;
                                        }
                                        layoutParams.alpha = 0.85f;
                                        windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
                                    }
                                }
                            });

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            hideTimer.start();

        }
    }

    /**
     * 销毁切边隐藏定时器
     */
    private void cancelHideTimer() {
        // Can be called with no timer pending. It only clears the flag in that case.
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
        hideScheduled = false;
    }

    /**
     * 将按钮移除
     */
    private void removeFromWindow() {
        try {
            // removeViewImmediate detaches the window right away. Nulling windowManager afterwards
            // makes the animator, the posted update and show do nothing.
            windowManager.removeViewImmediate(this);
            windowManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        // Does nothing if already showing or after destroy. Otherwise it restores full opacity and
        // the normal image, then starts the dim timer.
        if (!showing && logoView != null && windowManager != null) {
            showing = true;
            this.setVisibility(VISIBLE);
            logoView.setImageResource(CommonUtils.getDrawableId(context, "gz_menu_logo"));
            layoutParams.alpha = 1f;
            windowManager.updateViewLayout(FloatingMenuView.this, layoutParams);
            startHideTimer();
        }
    }

    /**
     * The window stays added and is only made GONE, so a later show can reuse it.
     */
    public void hide() {
        showing = false;
        cancelHideTimer();
        this.setVisibility(GONE);
    }

    /**
     * The timer is cancelled before removal so its callback cannot update a removed window.
     */
    public void destroy() {
        cancelHideTimer();
        removeFromWindow();
    }
}
