/*
 * Builds group invitations and map hand-offs as Android intents. share() composes the invite text
 * and link, tries the messenger packages in order through shareApp(), and falls back to a web
 * share page through web(); for OTHER it opens the system chooser. mapsPending() wraps the same
 * intent that mapsIntent() builds for openMaps() in a PendingIntent for a notification button.
 * Each launch failure ends in a long toast rather than an exception.
 */
package com.zalralio.track

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.net.URLEncoder

/** Invitar al grupo desde la app, con el texto y el enlace de
 *  GroupAlerts.inviteText / inviteUrl. */
object GroupInvite {

    enum class To { WHATSAPP, TELEGRAM, OTHER }

    fun url(code: String) =
        GroupAlerts.inviteUrl("https://invite.example", code)

    /** Comparte el invite. Prueba la app concreta (WhatsApp normal y
     *  Business) y, si no está, abre su versión web con el mismo texto. */
    fun share(act: Activity, code: String, to: To) {
        val url = url(code)
        val text = GroupAlerts.inviteText(code, url)
        fun send() = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        when (to) {
            To.WHATSAPP -> {
                if (!shareApp(act, send(), "com.whatsapp", "com.whatsapp.w4b"))
                    // Reached only when no listed package could be started.
                    web(act, "https://wa.me/?text=" + enc(text))
            }
            To.TELEGRAM -> {
                if (!shareApp(act, send(), "org.telegram.messenger",
                        "org.telegram.messenger.web", "org.thunderdog.challegram"))
                    web(act, "https://t.me/share/url?url=" + enc(url) +
                            "&text=" + enc(text))
            }
            To.OTHER -> try {
                act.startActivity(
                    Intent.createChooser(send(), tr("Invitar al grupo")))
            } catch (e: Exception) {
                toast(act, tr("No hay ninguna app para compartir"))
            }
        }
    }

    /** Prueba cada paquete por orden; true en cuanto uno se abre. */
    private fun shareApp(act: Activity, i: Intent, vararg pkgs: String): Boolean {
        // The first listed package wins, and an empty list gives false. Only
        // ActivityNotFoundException is caught, so other launch errors reach share().
        for (pkg in pkgs) {
            try {
                // Intent(i) copies the intent, so a package pinned on one try doesn't carry over
                // to the next.
                act.startActivity(Intent(i).setPackage(pkg))
                return true
            } catch (e: ActivityNotFoundException) {
            }
        }
        return false
    }

    /** Copia al portapapeles con aviso. */
    fun copy(ctx: Context, text: String) {
        try {
            ctx.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(tr("Grupo"), text))
            toast(ctx, tr("Copiado: %s", text))
        } catch (e: Exception) {
            toast(ctx, tr("No se pudo copiar"))
        }
    }

    /** Abre la ubicación indicada en la app de mapas. */
    fun openMaps(ctx: Context, lat: Double, lon: Double) {
        try {
            ctx.startActivity(mapsIntent(lat, lon))
        } catch (e: Exception) {
            toast(ctx, tr("No hay ninguna app para abrir el mapa"))
        }
    }

    /** Botón «Cómo llegar» de la notificación: PendingIntent con la app de
     *  mapas apuntando a donde está el compañero. Null si no vale navegar. */
    fun mapsPending(ctx: Context, a: GroupAlerts.Alert): PendingIntent? {
        if (!GroupAlerts.canGuide(a)) return null
        val i = mapsIntent(a.lat!!, a.lon!!)
        // The request code comes from the alert id, so each alert keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes only that one.
        return PendingIntent.getActivity(ctx, ("maps" + a.id).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * NEW_TASK lets the intent start from a non-Activity Context, as in openMaps() and from a
     * notification.
     */
    private fun mapsIntent(lat: Double, lon: Double): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(GroupAlerts.mapsUrl(lat, lon)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun web(act: Activity, url: String) {
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast(act, tr("No se pudo abrir el enlace"))
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into '+'. Replacing those with '%20' keeps
     * the share pages from showing plus signs. A literal plus is already '%2B', so the replace
     * leaves it alone: 'a b+c' becomes 'a+b%2Bc', then 'a%20b%2Bc'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun toast(ctx: Context, m: String) =
        Toast.makeText(ctx, m, Toast.LENGTH_LONG).show()
}
