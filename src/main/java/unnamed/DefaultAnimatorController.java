/*
 * Implements AnimatorController by passing each call straight to the Animator's own
 * addPauseListener, pause and resume methods, adding no state or checks.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Delegates to the platform animator pause and resume calls.
 */
class DefaultAnimatorController implements AnimatorController {
    @Override
    public void addPauseListener(Animator animator, AnimatorListenerAdapter listener) {
        animator.addPauseListener(listener);
    }

    @Override
    public void pause(Animator animator) {
        animator.pause();
    }

    @Override
    public void resume(Animator animator) {
        animator.resume();
    }
}
