/*
 * Writes the config server's reply into two MMKV stores. Admob values and server lists go into
 * STORAGE, and the per-app proxy packages go into SETTING.
 */
package project.me.app

import androidx.appcompat.app.AppCompatActivity
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/** Saves what the config server sends. */
object SMM {
    private val myStorage by lazy { MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }

    fun saveAdmob(admob: JSONObject, activity: AppCompatActivity) {
        for (key in admob.keys()) {
            val value = admob[key]
            // Booleans stay booleans so decodeBool can read them, while every other JSON value is
            // saved as its text, so a TIME of 90 is stored as "90".
            if (value is Boolean) myStorage.encode(key, value) else myStorage.encode(key, value.toString())
        }
        // Runs after every key is written.
        Uti.saveAdmobMani(activity)
    }

    /** The apps that the per-app proxy list holds. */
    fun savePacks(packages: JSONArray) {
        // Duplicate package names collapse into one set entry.
        settingsStorage.encode("pref_per_app_proxy_set", (0 until packages.length()).map { packages.getString(it) }.toSet())
    }

    fun saveServers(servers: JSONArray, splash: JSONArray) {
        myStorage.encode("SERVERS", servers.toString())
        myStorage.encode("SPLASH_SERVERS", splash.toString())
    }
}
