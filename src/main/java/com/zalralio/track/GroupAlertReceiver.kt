/*
 * Handles group notification action broadcasts by dispatching them to GroupShare.
 */
package com.zalralio.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Acciones de las notificaciones del grupo: "estoy bien", confirmar un aviso y SOS.
 */
class GroupAlertReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Both are initialised on every broadcast before dispatch. Missing extras default to id 0
        // and level 4, and unknown actions are ignored.
        Account.init(ctx); GroupShare.init(ctx)
        when (intent.action) {
            "com.zalralio.track.GROUP_OK" -> GroupShare.imOk()
            "com.zalralio.track.GROUP_ACK" -> GroupShare.ack(
                intent.getLongExtra("id", 0L), intent.getIntExtra("level", 4))
            "com.zalralio.track.GROUP_SOS" -> GroupShare.sos()
        }
    }
}
