package project.me

import android.Manifest
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.tencent.mmkv.MMKV
import java.io.File
import project.me.app.MyCrypto
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What a device does for the app: a signing certificate and the notification permission. */
fun host() {
    val app = RuntimeEnvironment.getApplication()
    val signing = SigningInfo()
    shadowOf(signing).setSignatures(arrayOf(Signature("0123456789abcdef")))
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
}

/** Points the libv2ray stand-in at a reply holding this config, encrypted as the server does. */
fun reply(config: JSONObject) {
    val file = File.createTempFile("reply", ".txt").apply { deleteOnExit() }
    file.writeText(MyCrypto.aesEncrypt(config.toString(), "AES_KEY_PLACEHOLDER"))
    System.setProperty("libv2ray.reply", file.path)
}

fun config(vararg admob: Pair<String, Any>) =
    JSONObject("""{"blocked_packages":["com.example.blocked"],"servers":[{"name":"server-1"}],"splash":[{"name":"splash-1"}]}""")
    .put("admob", JSONObject(mapOf("update" to "off", "SPLASH_STS" to "on", "MAIN_STS" to "on", "APP_API_KEY" to "app-1",
        "INTER_SP" to "spl-1", "INTER_BC" to "bc-1", "APP_PACKAGE" to "market://details?id=n11.chita.project") + admob))

val storage: MMKV get() = MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE)

/** Runs the main looper, without moving its clock, until the work of other threads arrives. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
