/*
 * Overlay that blocks all touches while a logo scales and fades in, then bounces in an endless
 * loop. At the same time a 40-second timer starts, and the listener is told when it runs out.
 * hideLogo cancels the running animation set and the timer. Cancelling the set triggers an exit
 * animation that shrinks and fades the logo. When that ends, the view removes its children and
 * detaches itself from a FrameLayout parent.
 */
package com.melrolor.sdk.api.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melrolor.sdk.api.util.CommonUtils;
import com.melrolor.sdk.api.util.Logger;

/**
 * 自定义公司Logo展示画面
 */
public class LogoSplashView extends FrameLayout {

    /**
     * Runs for 40 seconds from showLogo. It is cancelled by hideLogo, so the timeout fires only if
     * the logo is never hidden.
     */
    private CountDownTimer timeoutTimer;
    /**
     * The entry set that is running. Cancelling it through hideLogo is what starts the exit
     * animation.
     */
    private AnimatorSet animatorSet;
    private OnTimeoutListener listener;
    public interface OnTimeoutListener{
        void onTimeout();//等待超时
    }
    public LogoSplashView(@NonNull Context context, OnTimeoutListener listener) {
        super(context);
        this.listener = listener;
        //显示logo等待画面
        showLogo();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consumes every touch without passing it on, so neither the logo nor anything beneath the
        // overlay reacts while it is shown.
        return true;
    }

    /**
     * 返回一个logo启动画面，并赋予缩放效果
     */
    public FrameLayout  showLogo() {
        // 40 * 1000 ms gives a 40 second wait. Only onFinish does work, and the one-second ticks
        // are ignored.
        timeoutTimer = new CountDownTimer(40*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (listener != null) {
                    listener.onTimeout();
                }
            }
        };
        //开启计时器
        timeoutTimer.start();

        //logo
        final ImageView imageView = new ImageView(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(CommonUtils.getDrawableId(getContext(), "gz_ic_gzyx_logo"));
        addView(imageView);
        //进场动画
        ObjectAnimator objectAnimatorScaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 0.0f, 1.0f);
        objectAnimatorScaleX.setDuration(400);
        ObjectAnimator objectAnimatorScaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 0.0f, 1.0f);
        objectAnimatorScaleY.setDuration(400);
        ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f);
        objectAnimatorAlpha.setDuration(400);
        //上下位移动画
        ObjectAnimator objectAnimatorTranslationY = ObjectAnimator.ofFloat(imageView, "translationY", -100f, 0f);
        objectAnimatorTranslationY.setInterpolator(new BounceInterpolator());
        // The bounce drops 100 px with a bounce ease and restarts forever. Because of that the set
        // never ends by itself and can only be stopped by cancel.
        objectAnimatorTranslationY.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimatorTranslationY.setRepeatMode(ValueAnimator.RESTART);
        objectAnimatorTranslationY.setDuration(1000);


        animatorSet = new AnimatorSet();
        //将位移动画加入进场合集
        animatorSet.play(objectAnimatorScaleX).with(objectAnimatorScaleY).with(objectAnimatorAlpha).before(objectAnimatorTranslationY);
        animatorSet.start();
        //动画监听器
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            // The exit animation is reached only through cancel. It runs scale and alpha back to 0
            // over 300 ms on the same image.
            @Override
            public void onAnimationCancel(final Animator animation) {
                //退场动画
                ObjectAnimator objectAnimatorScaleX = ObjectAnimator.ofFloat(imageView, "scaleX", 1.0f, 0.0f);
                objectAnimatorScaleX.setDuration(300);
                ObjectAnimator objectAnimatorScaleY = ObjectAnimator.ofFloat(imageView, "scaleY", 1.0f, 0.0f);
                objectAnimatorScaleY.setDuration(300);
                ObjectAnimator objectAnimatorAlpha = ObjectAnimator.ofFloat(imageView, "alpha", 1.0f, 0.0f);
                objectAnimatorAlpha.setDuration(300);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(objectAnimatorScaleX).with(objectAnimatorScaleY).with(objectAnimatorAlpha);
                animatorSet.start();
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // Once the exit finishes, the view removes its children and detaches
                            // itself. This happens only when the parent is a FrameLayout; under
                            // any other parent it stays attached.
                            removeAllViews();
                            ViewParent parent = LogoSplashView.this.getParent();
                            if (parent != null && parent instanceof FrameLayout) {
                                ((FrameLayout) LogoSplashView.this.getParent()).removeView(LogoSplashView.this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        return this;
    }

    /**
     * 移除加载图标，通过scaleout动画方式
     */
    public void hideLogo() {
        Logger.logDebug("隐藏loadView");
        // Cancelling the set fires the exit animation. Cancelling the timer stops the timeout
        // callback.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // Nulling both makes a second call do nothing, so the exit animation is not started twice.
        animatorSet = null;
        timeoutTimer = null;

    }

    public void destroy() {
        // Destroying goes through the same path, so it also plays the exit animation before the
        // view detaches.
        hideLogo();
    }
}
