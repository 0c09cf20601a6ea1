/*
 * The signed-in account: token and email kept in the private "cuenta" SharedPreferences once
 * init() has run. Sign-in is two calls: the server emails a 6-digit code, then trades it for a
 * token. Api sends the token as Bearer and calls onUnauthorized on a 401.
 */
package com.zalralio.track

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Cuenta de Roadbook Maker en este móvil. */
object Account {

    private var sp: SharedPreferences? = null

    /** Versión de la app para el User-Agent; "?" si no se pudo leer. */
    var appVersion = "?"
        private set

    fun init(ctx: Context) {
        val app = ctx.applicationContext
        sp = app.getSharedPreferences("cuenta", Context.MODE_PRIVATE)
        try { appVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "?" } catch (_: Exception) { }
    }

    val token: String? get() = sp?.getString("token", null)?.takeIf { it.isNotBlank() }
    val email: String? get() = sp?.getString("email", null)
    val signedIn: Boolean get() = token != null

    /** Pide el código por email. done: (cuenta nueva, null) o (null, error). */
    fun sendCode(email: String, done: (Boolean?, String?) -> Unit) {
        Api.async({ Api.json("POST", "/api/app/login/codigo", JSONObject().put("email", email)) }) { r, e ->
            done(r?.optBoolean("new"), e?.message)
        }
    }

    /** Entra con el código; done recibe null si ha ido bien o el texto del error. */
    fun signIn(email: String, code: String, done: (String?) -> Unit) {
        Api.async({ Api.json("POST", "/api/app/login", JSONObject().put("email", email).put("code", code)) }) { r, e ->
            val token = r?.optString("token").orEmpty()
            if (r == null || token.isEmpty()) return@async done(e?.message ?: tr("No se pudo entrar"))
            sp?.edit()?.putString("token", token)?.putString("email", r.optString("email", email))?.apply()
            done(null)
        }
    }

    /** Cierra la sesión y quita del móvil las rutas de la cuenta. */
    fun signOut(ctx: Context) {
        forget()
        Routes.clear(ctx)
    }

    /** El servidor ya no acepta el token: se olvida la sesión. */
    fun onUnauthorized() = forget()

    private fun forget() {
        sp?.edit()?.remove("token")?.remove("email")?.apply()
    }
}
