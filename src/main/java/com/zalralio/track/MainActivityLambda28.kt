/*
 * Wraps a call to MainActivity.handleLevelClick as a Function1, keeping the captured values as
 * fields and passing them, with the argument, through unchanged.
 */
package com.zalralio.track

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityLambda28(val ref: Ref.ObjectRef<*>,
                           val level: RouteTo.Level,
                           val firstMap: LinkedHashMap<*, *>,
                           val secondMap: LinkedHashMap<*, *>,
                           val textView: TextView,
                           val otherRef: Ref.ObjectRef<*>,
                           val activity: MainActivity): Function1<Any?, Any?>
{
    /**
     * An argument that is not a View fails the cast with ClassCastException.
     */
    public final override fun invoke(it: Any?): Any? = MainActivity.handleLevelClick(ref, level, firstMap, secondMap, textView, otherRef, activity, it as View)
}
