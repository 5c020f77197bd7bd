/*
 * Animator listener that writes each animated value into a CustomStatusView's connectedSweep and
 * redraws it; the animator must produce Float values, as ofFloat does.
 */
package app.view.listener;

import android.animation.ValueAnimator;

import com.dalraria.view.CustomStatusView;

public class StatusConnectedListener implements ValueAnimator.AnimatorUpdateListener {
    public final CustomStatusView view;

    public StatusConnectedListener(CustomStatusView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.connectedSweep = (float) animation.getAnimatedValue();
        view.invalidate();
    }
}
