package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Interface for a class that controls the state of an animator.
 */
interface AnimatorController {
    /**
     * Implementations decide how listener registration, pause and resume reach the animator.
     */
    void addPauseListener(Animator animator, AnimatorListenerAdapter listener);

    void pause(Animator animator);

    void resume(Animator animator);
}
