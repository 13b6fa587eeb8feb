/*
 * Routes animator calls to one controller chosen when the class loads: DefaultAnimatorController
 * on API 19 and above, LegacyAnimatorController below. Every static method delegates to that
 * single shared implementation.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;

class AnimatorCompat
{
    private static AnimatorController implementation;

    static
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            implementation = new DefaultAnimatorController();
        } else
        {
            implementation = new LegacyAnimatorController();
        }
    }

    static void addListener(Animator animator, AnimatorListenerAdapter listener)
    {
        implementation.addPauseListener(animator, listener);
    }

    static void pauseAnimator(Animator animator)
    {
        implementation.pause(animator);
    }

    static void resumeAnimator(Animator animator)
    {
        implementation.resume(animator);
    }
}
