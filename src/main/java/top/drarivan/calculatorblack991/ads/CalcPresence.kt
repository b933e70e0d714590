/*
 * Holds two fixed portal URLs and passes activity notices to the heartbeat ping, handing over the
 * caller's context as is.
 */
package top.drarivan.calculatorblack991.ads

import android.content.Context
import top.drarivan.calculatorblack991.data.updater.DrarivanHeartbeat

/**
 * Conserva las URLs del portal y de soporte y avisa de que la app está activa.
 */
object CalcPresence {

    const val PORTAL_URL = "https://portal.example/app/"
    const val SUPPORT_URL = "https://portal.example/soporte/"

    /** Envía un latido de presencia en segundo plano. */
    fun notifyActive(context: Context) {
        // Keeps no state here; every call delegates to the heartbeat.
        DrarivanHeartbeat.pingAsync(context)
    }
}
