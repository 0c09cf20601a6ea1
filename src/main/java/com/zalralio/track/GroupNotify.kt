/*
 * Turns the group's alert list into system notifications and keeps them in step with it. Callers
 * use update(), and doUpdate() ensures the channel, reads the dismissed and already-rung memories
 * from GroupPrefs, posts one notification per pending alert plus the user's own, cancels those no
 * longer active, and stores the pruned memories. The in-memory shown set carries state from one
 * call to the next, and nid() ties each alert to its notification and content intent. Button taps
 * and swipes return as broadcasts to GroupAlertReceiver.
 */
package com.zalralio.track

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Avisos del grupo: notificaciones con sonido y vibración cuando alguien
 * del grupo se queda atrás, se para solo, se sale de la ruta o pide ayuda.
 */
object GroupNotify {

    private const val CHANNEL = "grupo"
    private const val BASE_ID = 7000
    const val ACTION_OK = "com.zalralio.track.GROUP_OK"
    const val ACTION_SOS = "com.zalralio.track.GROUP_SOS"
    const val ACTION_ACK = "com.zalralio.track.GROUP_ACK"
    // Vibración: sonido lo pone el canal (tono por defecto del sistema).
    private val VIBRATION = longArrayOf(0, 600, 200, 600, 200, 600)

    // Qué notificaciones hay ahora mismo (para retirarlas cuando se
    // resuelva la situación).
    private val shown = HashSet<Int>()
    /**
     * Maps an alert id to a notification id: 123456 gives 7000 + 23456 = 30456. Kotlin's % keeps
     * the sign, so id -5 gives 6995.
     */
    private fun nid(id: Long) = BASE_ID + (id % 100_000).toInt()

    /** Reevalúa todo: publica/actualiza las notificaciones pendientes,
     *  la propia, y retira lo que ya se haya resuelto. */
    fun update(ctx: Context, alerts: List<GroupAlerts.Alert>) {
        // Any failure is logged and swallowed, so the caller keeps running.
        try { doUpdate(ctx, alerts) }
        catch (e: Exception) { Log.w("RMTrack", "Avisos del grupo", e) }
    }

    private fun doUpdate(ctx: Context, alerts: List<GroupAlerts.Alert>) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Sound, vibration and importance belong to the channel, and the system keeps a channel's
        // settings once it exists, so changes here only take effect when the channel has not been
        // created yet.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, tr("Avisos del grupo"),
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = tr("Cuando alguien del grupo se queda " +
                    "atrás, se para solo, se sale de la ruta o pide ayuda")
                enableVibration(true); vibrationPattern = VIBRATION
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()
                setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION), attrs)
            }
            nm.createNotificationChannel(ch)
        }

        val dismissed = GroupAlerts.unpack(GroupPrefs.dismissed)
        val rung = GroupAlerts.unpack(GroupPrefs.rung).toMutableMap()
        val pending = GroupAlerts.pending(alerts, dismissed)
        // Ids de los avisos que deben sonar ahora.
        val newIds = GroupAlerts.toRing(pending, rung).map { it.id }.toSet()
        val active = HashSet<Int>()
        val myPoint = GroupShare.lastLocation

        for (a in pending) {
            val body = GroupAlerts.details(a,
                myPoint?.latitude, myPoint?.longitude).joinToString("\n")
            // Botón de navegación (app de mapas) cuando hay coordenadas.
            val nav = GroupInvite.mapsPending(ctx, a)
                ?.let { tr("Cómo llegar") to it }
            post(ctx, nm, a, GroupAlerts.title(a), body, newIds.contains(a.id),
                listOfNotNull(tr("Enterado") to broadcast(ctx, ACTION_ACK, a), nav))
            active.add(nid(a.id))
            // Storing the level that rang lets the next update post this alert silently unless
            // toRing selects it again.
            if (newIds.contains(a.id)) rung[a.id] = a.level
        }

        // Aviso propio: si estás parado, botones para decir que estás bien
        // o pedir ayuda; si no, solo para darlo por entendido.
        GroupAlerts.mine(alerts, dismissed)?.let { m ->
            val buzz = (rung[m.id] ?: 0) < m.level
            val buttons = if (m.kind == GroupAlerts.Kind.PARADO) listOf(
                tr("Estoy bien") to broadcast(ctx, ACTION_OK, m),
                tr("Pedir ayuda") to broadcast(ctx, ACTION_SOS, m))
            else listOf(tr("Entendido") to broadcast(ctx, ACTION_ACK, m))
            post(ctx, nm, m, tr("Seguridad en grupo"), GroupAlerts.mineText(m),
                buzz, buttons)
            active.add(nid(m.id))
            if (buzz) rung[m.id] = m.level
        }

        // Lo que ya no toca (resuelto, confirmado…) se esconde del cajón.
        for (old in shown - active) nm.cancel(old)
        shown.clear(); shown.addAll(active)

        GroupPrefs.rung = GroupAlerts.pack(GroupAlerts.prune(rung, alerts))
        GroupPrefs.dismissed =
            GroupAlerts.pack(GroupAlerts.prune(dismissed, alerts))

        // Con las notificaciones apagadas, al menos buzzear.
        if (newIds.isNotEmpty() && !nm.areNotificationsEnabled()) vibrate(ctx)
    }

    fun vibrate(ctx: Context) {
        try {
            ctx.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createWaveform(VIBRATION, -1))
        } catch (_: Exception) {}
    }

    private fun post(ctx: Context, nm: NotificationManager, a: GroupAlerts.Alert,
                     title: String, body: String, ring: Boolean,
                     actions: List<Pair<String, PendingIntent>>) {
        val open = PendingIntent.getActivity(ctx, nid(a.id),
            Intent(ctx, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_track)
            .setContentTitle(title)
            .setContentText(body.lineSequence().firstOrNull() ?: "")
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_ALARM)
            .setColor(when (GroupAlerts.tone(a)) {
                GroupAlerts.Tone.RED -> 0xFFC62828.toInt()
                GroupAlerts.Tone.AMBER -> 0xFFE65100.toInt()
                GroupAlerts.Tone.GREEN -> 0xFF2E7D32.toInt()
            })
            .setContentIntent(open)
            .setAutoCancel(false)
            // Vibra solo la primera vez, no en las repeticiones.
            .setOnlyAlertOnce(!ring)
            // «Enterado» también por descartar el aviso a manotazos.
            .setDeleteIntent(broadcast(ctx, ACTION_ACK, a))
        for ((label, pi) in actions)
            n.addAction(Notification.Action.Builder(null, label, pi).build())
        // Reusing the same id replaces the existing notification in place.
        nm.notify(nid(a.id), n.build())
    }

    private fun broadcast(ctx: Context, action: String,
                          a: GroupAlerts.Alert) = PendingIntent.getBroadcast(ctx,
        (action + a.id).hashCode(),
        Intent(ctx, GroupAlertReceiver::class.java).setAction(action)
            .putExtra("id", a.id).putExtra("level", a.level),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
