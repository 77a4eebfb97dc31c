package project.me.app

import android.app.Application
import com.tencent.mmkv.MMKV

class Main : Application() {
    override fun onCreate() {
        super.onCreate()
        main = this
        MMKV.initialize(this)
    }

    /** The pass that Uti.updateServers encrypts for the config server. */
    fun eli(model: String): String = "$model:$packageName"

    companion object {
        lateinit var main: Main
    }
}
