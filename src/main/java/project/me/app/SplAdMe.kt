/*
 * Runs the splash-screen interstitial ads through the FairBid SDK. init starts the SDK if it has
 * not started yet. After a short delay it either loads ads or asks the listener to finish the
 * activity. Loading requests two placements, installs a listener that forwards SDK events, and
 * runs a countdown that polls both placements. showAd later shows the placement that matches the
 * activity type. Placement ids and flags are read from a shared MMKV store each time they are
 * needed, and init must run first because adMeListen and activity are lateinit.
 */
package project.me.app

import android.app.Activity
import android.util.Log
import com.fyber.FairBid
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tencent.mmkv.MMKV
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import min.ng.viewmodel.SplViewModel
import project.me.ac.AI
import project.me.ac.AM
import project.me.ext.findUI

class SplAdMe {
    /**
     * Multi-process mode means ids and flags written by another process of the app are visible
     * here.
     */
    private val myStorage by lazy { MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE) }
    private val timerScope: CoroutineScope by lazy {
        // The timer runs on its own single thread, so listener calls that must reach the UI are
        // posted through findUI; onSplTick is called directly on this thread.
        CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    }

    lateinit var adMeListen: SplAdMeListen

    private lateinit var activity: Activity

    /**
     * Set at the start of init and never reset, so it only records that init was called once.
     */
    var isClassInitDone: Boolean = false ; private set



    fun init(myActivity: Activity, myAdMeListen: SplAdMeListen , myViewModel: SplViewModel) {
        isClassInitDone = true
        adMeListen = myAdMeListen
        activity = myActivity
        // A first-ever SDK start waits 2500 ms before loading, and any later call waits 50 ms.
        val delay = if (initNetwork()) 2500L else 50L
        // If the view model is not running when the delay ends (false or null), the listener is
        // told to finish instead of loading.
        findUI.postDelayed({ if (myViewModel.isRunning().value == true) { load() } else adMeListen.onFinishActivity() }, delay)
    }




    private fun initNetwork(): Boolean {
        disableAutoLoad()
        var isJustInit = false
        // The SDK is started in every process; the stored flag only marks the very first start.
        if (!FairBid.hasStarted()) {
            Uti.show("init")
            // decodeBool returns false for a missing key, so only the first start on this storage
            // returns true.
            isJustInit = !myStorage.decodeBool("IS_DT_INIT_DONE")
            myStorage.encode("IS_DT_INIT_DONE", true)
            Uti.logMessage("FairBid Start")
            disableAutoLoad()   //important
            // The app id comes from "APP_API_KEY" and falls back to "nil" when it is absent.
            FairBid.configureForAppId(myStorage.decodeString("APP_API_KEY", "nil").toString()).disableAutoRequesting().start(activity)
            disableAutoLoad()   //important
            InneractiveAdManager.setLogLevel(Log.VERBOSE)
            InneractiveAdManager.setGdprConsent(true)
            InneractiveAdManager.currentAudienceIsAChild()
            disableAutoLoad() //important
        }
        disableAutoLoad() //important
        return isJustInit
    }



     fun disableAutoLoad() {
        // Each id is read again on every call, and a missing key gives "nil".
        Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_AC", "nil").toString())
        Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_SP", "nil").toString())
        Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_BC", "nil").toString())
         Interstitial.disableAutoRequesting(myStorage.decodeString("INTER_DC", "nil").toString())
         Rewarded.disableAutoRequesting(myStorage.decodeString("INTER_REWARD", "nil").toString())
    }




    /**
     * Ads are requested before the timer starts, and the timer then polls whether they are
     * available.
     */
    private fun load() {
        requestAds()
        disableAutoLoad()
        setupListener()
        setAdTimer()
    }




    private fun requestAds() {
        Interstitial.request(getSplId())
        Interstitial.request(getBcId())
        disableAutoLoad()
    }




    private fun setupListener() { Interstitial.setInterstitialListener(MyInterstitialListener()) }





    private fun MyInterstitialListener() = object : InterstitialListener {
        override fun onAvailable(placementId: String) { disableAutoLoad() }

        override fun onUnavailable(placementId: String) { disableAutoLoad(); Uti.logMessage("onUnavailable") }

        override fun onClick(placementId: String) { disableAutoLoad(); adMeListen.onSplDTClick() }

        override fun onHide(placementId: String) { disableAutoLoad(); adMeListen.onSplDTClose() }

        override fun onShow(placementId: String, impressionData: ImpressionData) { disableAutoLoad(); adMeListen.onSplDTShow(impressionData) }

        override fun onRequestStart(placementId: String, requestId: String) { Uti.show("onRequestStart $placementId"); disableAutoLoad() }

        override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
            disableAutoLoad() ; adMeListen.onSplDTShowFail()
            if (myStorage.decodeBool("LOGS_ENABLED", false)) {
                FirebaseCrashlytics.getInstance().recordException(Throwable(
                    "which : ${impressionData.renderingSdk}\njsonString : ${impressionData.jsonString}",
                    Throwable("InterstitialOnShowFailure")))
            }
        }
    }




    private fun setAdTimer() {
        // These flags are local to one timer run and are captured by the collect and onCompletion
        // lambdas.
        var splLoaded = false
        var bcLoaded = false
        cancelTimer()
        // With getAdMeTime("spl") = 5, the ticks are 0 through 5: the first is immediate and the
        // rest come 1 s apart, about 5 s in all. onCompletion also runs on cancellation, so
        // onSplNoFill is posted whenever either placement was never seen as available.
        timerScope.launch {
            (0..Uti.getAdMeTime("spl")).asFlow()
                .onEach { if (it != 0) delay(1000L) }
                .onCompletion { findUI.post { if (!splLoaded || !bcLoaded) adMeListen.onSplNoFill() } }
                .collect {
                    Uti.logMessage("adTimer $it")
                    adMeListen.onSplTick(it)
                    if (Interstitial.isAvailable(getSplId()) && !splLoaded) { disableAutoLoad(); splLoaded = true; findUI.post { adMeListen.onSplDTLoadSpl() } }
                    if (Interstitial.isAvailable(getBcId()) && !bcLoaded) { disableAutoLoad(); bcLoaded = true; findUI.post { adMeListen.onSplDTLoadBc() } }
                    // Stopping early when both are available makes onCompletion skip onSplNoFill.
                    if (splLoaded && bcLoaded) { cancelTimer() }
                }
        }
    }




    fun showAd(myActivity: Activity, myAdMeListen: SplAdMeListen) {
        disableAutoLoad()
        adMeListen = myAdMeListen
        activity = myActivity
        val isAC = (myActivity is AM)
        if (isAC) setupListener()
        val isSpl = (myActivity is AI)
        // AI activities show the spl placement, and every other activity shows the bc placement.
        val id = if (isSpl) getSplId() else getBcId()
        // If the placement is not ready, onSplNoFill is called right away on the calling thread.
        if (Interstitial.isAvailable(id)) {
            if (isAC) myActivity.setUserGoToOnStop(true) else if (isSpl) myActivity.setUserGoToOnStop(true)
            disableAutoLoad()
            Interstitial.show(id, myActivity)
        } else { adMeListen.onSplNoFill() }
    }




    fun cancelTimer() {
        // Only the child jobs are cancelled, so the scope stays usable and setAdTimer can launch
        // again.
        timerScope.coroutineContext[Job]?.cancelChildren()
    }
    internal fun getSplId() = myStorage.decodeString("INTER_SP", "nil").toString()
    internal fun getBcId() = myStorage.decodeString("INTER_BC", "nil").toString()
}
