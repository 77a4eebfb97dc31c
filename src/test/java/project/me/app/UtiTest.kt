/*
 * Robolectric tests of the Uti helpers, MyCrypto, the config path through updateServers into SMM,
 * and TimerV. setUp gives the package a signing certificate and the notification permission.
 * activity() builds a real AM, so helpers that need an AppCompatActivity get a live one. storage
 * and settings open the same MMKV ids the app writes, so the tests read exactly what the code
 * saved.
 */
package project.me.app

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.elevation.SurfaceColors
import com.tencent.mmkv.MMKV
import java.time.Duration
import javax.crypto.BadPaddingException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import project.me.ac.AM
import project.me.config
import project.me.host
import project.me.reply
import project.me.storage
import project.me.waitFor

@RunWith(RobolectricTestRunner::class)
class UtiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * SETTING is the store that savePacks, allowMe and allowAll write.
     */
    private val settings get() = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)

    @Before fun setUp() = host()

    private fun activity(): AppCompatActivity = Robolectric.buildActivity(AM::class.java).setup().get()

    @Test fun configRoundTripsThroughMyCryptoIntoStorage() {
        val secret = MyCrypto.aesEncrypt("config", "key")
        assertEquals("config", MyCrypto.aesDecrypt(secret, "key"))
        // Another key string hashes to another AES key, so the padding check fails on decryption.
        assertThrows(BadPaddingException::class.java) { MyCrypto.aesDecrypt(secret, "other key") }

        // LOGS_ENABLED is kept as a boolean and TIME as the text "90"; both are read back below.
        reply(config("LOGS_ENABLED" to true, "TIME" to 90))
        var answered = false
        Uti.updateServers(object : Uti.Updater {
            override fun onResponse() { answered = true }
            override fun onError(err: String) {}
            override fun onUpdate() {}
        }, activity())
        // The checks below pass only if the config is saved before onResponse is called.
        waitFor { answered }
        assertTrue(storage.decodeBool("LOGS_ENABLED"))
        assertEquals(90L, Uti.getVPNTime())
        assertEquals("spl-1", storage.decodeString("INTER_SP"))
        assertEquals(setOf("com.example.blocked"), settings.decodeStringSet("pref_per_app_proxy_set"))
        assertEquals("""[{"name":"splash-1"}]""", storage.decodeString("SPLASH_SERVERS"))
    }

    @Test fun timerServiceStopsTheVpnOnlyOnceItsTimeIsUp() {
        storage.encode("LAST_USER_CONNECTED_TOME", System.currentTimeMillis())
        val service = Robolectric.buildService(TimerV::class.java).create()
        val looper = shadowOf(Looper.getMainLooper())
        // One minute runs TimerV's first check, and with the connection just made, nothing is
        // stopped.
        looper.idleFor(Duration.ofMinutes(1))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        // A connection 61 minutes old exceeds the 60 that getVPNTime gives when TIME is unset, so
        // the next check sends the stop broadcast and posts a reminder without actions.
        storage.encode("LAST_USER_CONNECTED_TOME", System.currentTimeMillis() - 61 * 60_000L)
        looper.idleFor(Duration.ofMinutes(1))
        val stop = shadowOf(app).broadcastIntents.single()
        assertEquals(Uti.broadcastName to app.packageName, stop.action to stop.`package`)
        val reminder = notifications.allNotifications.single()
        assertEquals("Connect again", shadowOf(reminder).contentTitle)
        assertNull(reminder.actions)

        service.destroy()
        // After destroy removes the callback, two more minutes bring no second broadcast.
        looper.idleFor(Duration.ofMinutes(2))
        assertEquals(1, shadowOf(app).broadcastIntents.size)
    }

    @Test fun settingsRules() {
        // An unset SPLASH_STS counts as off, and only the exact "on" turns ads on, so "On" does
        // not.
        assertFalse(Uti.isAdsRun("spl"))
        storage.encode("SPLASH_STS", "on")
        storage.encode("MAIN_STS", "On")
        assertTrue(Uti.isAdsRun("spl"))
        assertFalse(Uti.isAdsRun("main"))

        // The defaults are 25 for spl_bc and 30 for main, and SP_AD_WAIT_TIME overrides the value
        // for spl.
        assertEquals(25 to 30, Uti.getAdMeTime("spl_bc") to Uti.getAdMeTime("main"))
        storage.encode("SP_AD_WAIT_TIME", "5")
        assertEquals(5, Uti.getAdMeTime("spl"))

        // An unset TIME gives 60, while text that is not a number throws instead of falling back.
        assertEquals(60L, Uti.getVPNTime())
        storage.encode("TIME", "an hour")
        assertThrows(NumberFormatException::class.java) { Uti.getVPNTime() }

        Uti.runCountIncrease()
        Uti.runCountIncrease()
        // The count starts at 1 when unset, so two increases give 3.
        assertEquals(3, storage.decodeInt("RUN_COUNT", 1))

        Uti.allowMe()
        // allowMe turns on both per-app proxy flags, and allowAll clears both.
        assertTrue(settings.decodeBool("pref_per_app_proxy") && settings.decodeBool("pref_bypass_apps"))
        Uti.allowAll()
        assertFalse(settings.decodeBool("pref_per_app_proxy") || settings.decodeBool("pref_bypass_apps"))
    }

    @Test fun messagesShowOnlyWithLogsEnabled() {
        Uti.show("hidden")
        // Idling runs any toast that show posted, so a null latest toast means nothing was posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())
        storage.encode("LOGS_ENABLED", true)
        Uti.show("shown")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("shown", ShadowToast.getTextOfLatestToast())
    }

    @Test fun notificationNeedsThePermission() {
        // With the permission denied, showNotification posts nothing.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Uti.showNotification("main")
        assertEquals(0, notifications.size())
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Uti.showNotification("main")
        assertEquals("Tap to connect again", shadowOf(notifications.allNotifications.single()).contentText)
        Uti.cancelNotification(app)
        assertEquals(0, notifications.size())
    }

    @Test fun formatting() {
        // 90,000,000 ms is 25 hours, and the hours do not wrap at 24.
        assertEquals("25:00:00", Uti.formatMilliseconds(90_000_000))
        assertEquals("Iran", Uti.getISO("iran"))
        // A name with no match gives "D".
        assertEquals("D", Uti.getISO("Atlantis"))
        // The tolerance allows float rounding.
        assertEquals(60f, Uti.getProgressWith2Number(10, 4), 1e-4f)
        assertTrue(Uti.isEligibleToImport("IR") && !Uti.isEligibleToImport("US"))
    }

    @Test fun linksOpenTheirPages() {
        val activity = activity()
        Uti.gotoRatePage(activity)
        val rate = shadowOf(app).nextStartedActivity
        // The rate page opens in the store app's package with the app's details page.
        assertEquals("com.android.vending", rate.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=n11.chita.project", rate.dataString)
        Uti.gotoBrowser(Uti.getTermsUrl(), activity)
        assertEquals(Uti.getTermsUrl(), shadowOf(app).nextStartedActivity.dataString)
        storage.encode("APP_PACKAGE", "market://details?id=other")
        // gotoAppPage reads its link from APP_PACKAGE at call time.
        Uti.gotoAppPage(activity)
        assertEquals(Intent.ACTION_VIEW to "market://details?id=other", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })
    }

    @Test fun drawablesTakeTheirColoursAndShapes() {
        val activity = activity()
        assertEquals(0xff0000ff.toInt(), Uti.createCircularDrawable(0xff0000ff.toInt()).fillColor!!.defaultColor)
        val gradient = Uti.getGradient2(activity, true)
        // true gives a bottom-to-top gradient that starts with SURFACE_5.
        assertEquals(GradientDrawable.Orientation.BOTTOM_TOP, gradient.orientation)
        assertEquals(SurfaceColors.SURFACE_5.getColor(activity), gradient.colors!![0])
        assertEquals(4, Uti.getGradient(activity, false).colors!!.size)
        // Level 3 fills with SURFACE_3, and level 8 still gets a fill.
        val corners = Uti.getCornerShape(3, activity, 1f, 2f, 3f, 4f)
        assertEquals(SurfaceColors.SURFACE_3.getColor(activity), corners.fillColor!!.defaultColor)
        assertNotNull(Uti.getCornerShape(8, activity, 0f, 0f, 0f, 0f).fillColor)
        val view = View(activity)
        // shakeView sets an animation on the view.
        Uti.shakeView(view)
        assertNotNull(view.animation)
    }
}
