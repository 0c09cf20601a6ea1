/*
 * Wraps a call to MainActivity.handleKindClick as a Function1, keeping the captured values as
 * fields and passing them, with the argument, through unchanged.
 */
package com.zalralio.track

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RouteKindClick(val chosenKind: Ref.ObjectRef<RouteTo.Kind>,
                     val kind: RouteTo.Kind,
                     val kindButtons: LinkedHashMap<RouteTo.Kind, TextView>,
                     val levelButtons: LinkedHashMap<RouteTo.Level, TextView>,
                     val description: TextView,
                     val chosenLevel: Ref.ObjectRef<RouteTo.Level>,
                     val activity: MainActivity): Function1<Any?, Any?>
{
    /**
     * An argument that is not a View fails the cast with ClassCastException.
     */
    public final override fun invoke(view: Any?): Any? = MainActivity.handleKindClick(chosenKind, kind, kindButtons, levelButtons, description, chosenLevel, activity, view as View)
}
