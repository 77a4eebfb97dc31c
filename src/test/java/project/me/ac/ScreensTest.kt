/*
 * Robolectric tests of the splash and main screens. Each test writes a config reply, builds AI or
 * AM, and uses waitFor to let other threads' work reach the main looper and idleFor to move the
 * clock for delayed work. nextStartedActivity shows which screen or page opened. The Interstitial
 * used here fills a request at once and removes a placement once it is shown, so isAvailable being
 * false after a request means that ad was shown.
 */
package project.me.ac

import android.content.Intent
import android.os.Looper
import android.os.Process
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import project.me.app.SplAdMe
import project.me.app.SplAdMeListen
import project.me.config
import project.me.host
import project.me.reply
import project.me.storage
import project.me.waitFor

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before fun setUp() = host()

    private fun startSplash(): AI {
        val splash = Robolectric.buildActivity(AI::class.java).setup().get()
        // The reply's admob block writes INTER_SP, so its presence means the config was saved.
        waitFor { storage.decodeString("INTER_SP") != null }
        return splash
    }

    private fun nextScreen(): Intent? {
        // Waits until the looper has no due work, so any posted startActivity has happened before
        // the intent is read.
        waitFor { shadowOf(Looper.getMainLooper()).isIdle }
        return app.nextStartedActivity
    }

    @Test fun splashShowsItsAdThenTheMainScreen() {
        reply(config("INTER_SP" to "spl-flow"))
        val splash = startSplash()
        // 2500 ms moves past the splash's delayed ad load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        waitFor { splash.isFinishing }
        assertFalse(Interstitial.isAvailable("spl-flow"))
        // bc-1 still being available means the main screen's ad was requested during the splash
        // but not yet shown.
        assertTrue(Interstitial.isAvailable("bc-1"))
        assertEquals(AM::class.java.name, nextScreen()?.component?.className)
        assertEquals("""[{"name":"server-1"}]""", storage.decodeString("SERVERS"))
    }

    @Test fun aLaterLaunchInANewProcessStartsTheAdsSdkAgain() {
        storage.encode("IS_DT_INIT_DONE", true)
        // IS_DT_INIT_DONE saved by an earlier run together with a new pid acts as a later launch
        // in a fresh process, where FairBid.hasStarted is false until the SDK is started again.
        ShadowProcess.setPid(Process.myPid() + 1)
        reply(config("INTER_SP" to "spl-later"))
        val splash = startSplash()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        waitFor { splash.isFinishing }
        assertTrue(FairBid.hasStarted())
        assertFalse(Interstitial.isAvailable("spl-later"))
    }

    @Test fun withoutSplashAdsTheMainScreenOpensAtOnce() {
        // With SPLASH_STS off, onResponse goes straight to openMain and the splash placement is
        // never requested.
        reply(config("SPLASH_STS" to "off", "INTER_SP" to "spl-off"))
        val splash = startSplash()
        waitFor { splash.isFinishing }
        assertEquals(AM::class.java.name, nextScreen()?.component?.className)
        assertFalse(Interstitial.isAvailable("spl-off"))
    }

    @Test fun anUpdateOpensTheAppPageAndKeepsTheOldServers() {
        reply(config("update" to "on"))
        startSplash()
        val page = nextScreen()
        assertEquals(Intent.ACTION_VIEW, page?.action)
        assertEquals("market://details?id=n11.chita.project", page?.dataString)
        // The update path must return before any servers are saved.
        assertNull(storage.decodeString("SERVERS"))
    }

    @Test fun aConfigErrorIsShownAndTheMainScreenOpens() {
        // A missing file fails the reply read, and the error text, which names the path, reaches
        // the toast.
        System.setProperty("libv2ray.reply", "/nonexistent/reply.txt")
        val splash = Robolectric.buildActivity(AI::class.java).setup().get()
        waitFor { splash.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("reply.txt"))
        assertEquals(AM::class.java.name, nextScreen()?.component?.className)
    }

    @Test fun aMalformedConfigIsShownAsAnErrorAndTheMainScreenOpens() {
        // A config with no admob block fails, and the message names admob.
        reply(JSONObject("""{"servers":[]}"""))
        val splash = Robolectric.buildActivity(AI::class.java).setup().get()
        waitFor { splash.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("admob"))
        assertEquals(AM::class.java.name, nextScreen()?.component?.className)
    }

    @Test fun aSplashStoppedBeforeTheDelayedLoadFinishes() {
        reply(config("INTER_SP" to "spl-stopped"))
        val controller = Robolectric.buildActivity(AI::class.java).setup()
        // Waits for the SDK start rather than INTER_SP, so the stop below comes after init but
        // before the delayed load.
        waitFor { storage.decodeBool("IS_DT_INIT_DONE") }
        // Stopping without setUserGoToOnStop marks the splash stopped, so the delayed load must
        // neither show the ad nor open AM.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertTrue(controller.get().isFinishing)
        assertFalse(Interstitial.isAvailable("spl-stopped"))
        assertNull(nextScreen())
    }

    @Test fun mainScreenShowsTheBcAdOrHearsOfNoFillOrFailure() {
        storage.encode("MAIN_STS", "on")
        storage.encode("INTER_BC", "bc-main")
        Interstitial.request("bc-main")
        val main = Robolectric.buildActivity(AM::class.java).setup().get()
        // AM's onCreate showed the filled bc-main placement, using it up.
        assertFalse(Interstitial.isAvailable("bc-main"))

        val heard = mutableListOf<String>()
        val listener = object : SplAdMeListen {
            override fun onSplNoFill() { heard += "no fill" }
            override fun onSplDTShowFail() { heard += "show failed" }
        }
        // bc-main is used up, so this showAd reports no fill.
        SplAdMe().showAd(main, listener)
        Interstitial.request("bc-main")
        main.finish()
        // A finishing activity makes Interstitial.show report a show failure even though bc-main
        // was filled again.
        SplAdMe().showAd(main, listener)
        assertEquals(listOf("no fill", "show failed"), heard)
    }

    @Test fun leavingTheMainScreenPostsTheReminderAndComingBackRemovesIt() {
        val controller = Robolectric.buildActivity(AM::class.java).setup()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java))
        // onStop posts the reminder with a Connect action, and onResume cancels it.
        controller.pause().stop()
        assertEquals(1, notifications.size())
        assertEquals("Connect", notifications.allNotifications[0].actions[0].title)
        controller.restart().resume()
        assertEquals(0, notifications.size())
    }
}
