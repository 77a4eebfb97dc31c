package min.ng.util

import android.content.Context
import android.content.Intent
import project.me.app.Uti

object Utils {
    /** Asks the app's VPN service to stop. */
    fun stopVService(context: Context) {
        context.sendBroadcast(Intent(Uti.broadcastName).setPackage(context.packageName))
    }
}
