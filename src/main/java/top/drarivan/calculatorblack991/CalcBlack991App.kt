/*
 * Application entry point: on each process start it loads the native calculation library, then
 * calls the heartbeat ping with the application context.
 */
package top.drarivan.calculatorblack991

import android.app.Application
import top.drarivan.calculatorblack991.data.engine.NativeCalcBridge
import top.drarivan.calculatorblack991.data.updater.DrarivanHeartbeat

class CalcBlack991App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Carga el .so en el proceso de la app (Application).
        NativeCalcBridge.ensureLoaded()
        DrarivanHeartbeat.pingAsync(this)
    }
}
