/*
 * Keeps group settings and alert memories in private SharedPreferences once init() has run. Before
 * that, every getter returns its default and every setter does nothing.
 */
package com.zalralio.track

import android.content.Context
import android.content.SharedPreferences

/** Ajustes del grupo y memorias de «ya he buzzeado / avisado». */
object GroupPrefs {

    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        // Using applicationContext keeps the stored reference from holding an Activity.
        sp = ctx.applicationContext.getSharedPreferences("cuenta", Context.MODE_PRIVATE)
    }

    /**
     * Blank values read as absent, so dismissed and rung fall back to an empty string.
     */
    private fun str(k: String): String? = sp?.getString(k, null)?.takeIf { it.isNotBlank() }
    private fun put(k: String, v: String?) {
        // Null removes the key, and apply() writes asynchronously.
        sp?.edit()?.apply { if (v == null) remove(k) else putString(k, v) }?.apply()
    }

    /** Código del grupo en el que estás, o null si no estás en ninguno. */
    var code: String?
        get() = str("groupCode")
        set(v) = put("groupCode", v)

    /** Si estás compartiendo tu posición. */
    var sharing: Boolean
        get() = sp?.getBoolean("groupSharing", false) ?: false
        set(v) {
            sp?.edit()?.putBoolean("groupSharing", v)?.apply()
        }

    /** Avisos silenciados a mano (empaquetados con GroupAlerts.pack). */
    var dismissed: String
        get() = str("groupDismissed") ?: ""
        set(v) = put("groupDismissed", v)

    /** Memoria de(l escalón de) aviso que ya sonó por cada id. */
    var rung: String
        get() = str("groupRung") ?: ""
        set(v) = put("groupRung", v)
}
