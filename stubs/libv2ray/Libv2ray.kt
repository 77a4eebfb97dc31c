// Stand-in for libv2ray, the maker's library that asks the config server: the server's reply
// (the encrypted config text) is read from the file that the system property libv2ray.reply names.
package libv2ray

import java.io.File

object Libv2ray {
    @JvmStatic fun init(pass: String?, sign: String?, passVersion: String?, callback: OnInitDone) {
        if (sign.isNullOrEmpty()) callback.onNLM("no signature sent")
        val path = System.getProperty("libv2ray.reply") ?: return callback.onF("libv2ray.reply is not set")
        val reply = try {
            File(path).readText().trim()
        } catch (e: Exception) {
            return callback.onF(e.toString())
        }
        callback.onS(reply)
    }
}
