/*
 * Runs the splash screen. onCreate asks Uti.updateServers for the config, and each Updater
 * callback posts its work to the main thread through findUI. A response starts the splash ad when
 * splash ads are on, otherwise the main screen. An update request opens the app page. An error
 * shows its message and then opens the main screen. The mainOpened flag lets openMain start AM
 * only once, even when several ad callbacks end in it.
 */
package project.me.ac

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import min.ng.viewmodel.SplViewModel
import project.me.app.SplAdMe
import project.me.app.SplAdMeListen
import project.me.app.Uti
import project.me.ext.findUI

/** The splash screen: it asks for the config, then shows the splash ad before the main screen. */
class AI : AppCompatActivity(), Uti.Updater, SplAdMeListen {
    private val splAdMe = SplAdMe()
    private val viewModel by lazy { ViewModelProvider(this)[SplViewModel::class.java] }
    private var userGoToOnStop = false
    private var mainOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Uti.updateServers(this, this)
    }

    override fun onResponse() {
        findUI.post { if (Uti.isAdsRun("spl")) splAdMe.init(this, this, viewModel) else openMain() }
    }

    override fun onUpdate() {
        findUI.post { Uti.gotoAppPage(this) }
    }

    override fun onError(err: String) {
        findUI.post { Uti.showMessage(err); openMain() }
    }

    override fun onSplDTLoadSpl() = splAdMe.showAd(this, this)
    override fun onSplDTClose() = openMain()
    override fun onSplNoFill() = openMain()
    override fun onSplDTShowFail() = openMain()
    override fun onFinishActivity() = finish()

    fun setUserGoToOnStop(b: Boolean) {
        userGoToOnStop = b
    }

    override fun onStop() {
        super.onStop()
        // Unless a caller set userGoToOnStop, stopping marks the splash as no longer running, so a
        // delayed ad load can see this.
        if (!userGoToOnStop) viewModel.stop()
    }

    private fun openMain() {
        if (mainOpened) return
        mainOpened = true
        startActivity(Intent(this, AM::class.java))
        finish()
    }
}
