package app.ui

import android.animation.ValueAnimator
import android.view.ViewGroup
import com.velnomex.android.MainActivity

/** Resizes the record button's inner view to the animated size. */
class RecordButtonAnimator(val layoutParams: ViewGroup.LayoutParams, val activity: MainActivity) :
ValueAnimator.AnimatorUpdateListener {
override fun onAnimationUpdate(animation: ValueAnimator) {
    // animatedValue must be an Int, or the cast throws. Width and height get the same value, which
    // keeps the view square.
    val v = animation.animatedValue as Int
    layoutParams.width = v
    layoutParams.height = v
    // Assigning the params back makes the view lay itself out at the new size.
    activity.recordButtonInner.layoutParams = layoutParams
}
}
