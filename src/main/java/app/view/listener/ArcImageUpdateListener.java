/*
 * Animator listener that copies each animated value into an ArcImageView's progress and redraws
 * the view; the animator must produce Integer values, as ofInt does.
 */
package app.view.listener;

import android.animation.ValueAnimator;

import com.dalraria.view.ArcImageView;

public class ArcImageUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ArcImageView view;

    public ArcImageUpdateListener(ArcImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.progress = (int) animation.getAnimatedValue();
        view.invalidate();
    }
}
