package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

/**
 * For platforms before API 19, whose animators cannot pause: pause and resume only tell the
 * animator's listeners, as if the animator had paused or resumed, and the animation itself runs on.
 */
class LegacyAnimatorController implements AnimatorController {

    /**
     * Nothing to register: the listeners already added to the animator are the ones told.
     */
    @Override
    public void addPauseListener(Animator animator, AnimatorListenerAdapter listener) {
    }

    @Override
    public void pause(Animator animator) {
        ArrayList<Animator.AnimatorListener> listeners = animator.getListeners();
        if (listeners != null) {
            for (Animator.AnimatorListener listener : listeners) {
                if (listener instanceof AnimatorListenerAdapter) {
                    ((AnimatorListenerAdapter) listener).onAnimationPause(animator);
                }
            }
        }
    }

    @Override
    public void resume(Animator animator) {
        ArrayList<Animator.AnimatorListener> listeners = animator.getListeners();
        if (listeners != null) {
            for (Animator.AnimatorListener listener : listeners) {
                if (listener instanceof AnimatorListenerAdapter) {
                    ((AnimatorListenerAdapter) listener).onAnimationResume(animator);
                }
            }
        }
    }
}
