/*
 * Starts the splash screen AI under Robolectric with a config reply and waits until the config is
 * saved or the splash ends. It then prints the saved keys and moves the clock three seconds so
 * that delayed work runs. If the splash started AM, it follows into it, and it prints the lines
 * logged under the FairBid tag.
 */
package example

import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import project.me.ac.AI
import project.me.ac.AM
import project.me.host
import project.me.storage
import project.me.waitFor

/**
 * Starts the app as a device would, with the config reply that -Dlibv2ray.reply names:
 * mvn -q test -Dtest=Start -Dlibv2ray.reply=reply.txt
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        host()
        val splash = Robolectric.buildActivity(AI::class.java).setup().get()
        println("started AI")
        // The isFinishing half ends the wait when a config error sends the splash to the main
        // screen without saving anything.
        waitFor { storage.decodeString("INTER_SP") != null || splash.isFinishing }
        for (key in listOf("SPLASH_STS", "MAIN_STS", "INTER_SP", "INTER_BC", "SERVERS")) println("saved $key = ${storage.decodeString(key)}")
        // idleFor moves the looper's clock forward, unlike waitFor, so posted delayed work such as
        // the splash ad load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { splash.isFinishing }
        // An update opens a page intent with no component, so the elvis prints the whole intent
        // instead.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("AI finished, started ${next?.component?.shortClassName ?: next}")
        // Passing the started intent builds AM just as the splash launched it.
        if (next?.component?.className == AM::class.java.name) Robolectric.buildActivity(AM::class.java, next).setup()
        ShadowLog.getLogsForTag("FairBid").forEach { println("ads: ${it.msg}") }
    }
}
