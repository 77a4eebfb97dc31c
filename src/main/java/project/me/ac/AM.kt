package project.me.ac

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import project.me.app.SplAdMe
import project.me.app.SplAdMeListen
import project.me.app.Uti

/** The main screen: it shows the bc ad loaded during the splash, and reminds the user on leaving. */
class AM : AppCompatActivity(), SplAdMeListen {
    private var userGoToOnStop = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Uti.isAdsRun("main")) SplAdMe().showAd(this, this)
    }

    fun setUserGoToOnStop(b: Boolean) {
        userGoToOnStop = b
    }

    override fun onResume() {
        super.onResume()
        userGoToOnStop = false
        Uti.cancelNotification(this)
    }

    override fun onStop() {
        super.onStop()
        if (!userGoToOnStop) Uti.showNotification("main")
    }
}
