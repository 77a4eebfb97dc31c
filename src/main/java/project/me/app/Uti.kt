/*
 * Gathers app-wide helpers in one singleton: flags, wait times and counters read from MMKV, a
 * server-config fetch through Libv2ray, the reconnect notification, and Material shapes and
 * gradients. All stored values come from two lazily opened MMKV stores, and config work runs on
 * one shared two-thread coroutine scope. updateServers sends an encrypted device value and an
 * encrypted hash of the signing certificate, then decrypts the reply and passes its parts to SMM
 * before telling the caller through Updater. checkVpnTimeout ties the stored connect time and the
 * TIME limit to stopping the service and posting the notification that cancelNotification removes.
 */
package project.me.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tencent.mmkv.MMKV

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.text.HexFormat
import kotlin.text.hexToByteArray
import kotlin.text.toHexString

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

import libv2ray.Libv2ray
import libv2ray.OnInitDone

import min.ng.extension.toast
import min.ng.util.Utils

import n11.chita.project.R

import org.json.JSONObject

import project.me.ac.AI
import project.me.app.Main.Companion.main
import project.me.ext.findUI
import project.me.ext.getDp

@SuppressLint("StaticFieldLeak")
object Uti {
    const val broadcastName = "n11.chita.project.20230924"
    /**
     * Reports the outcome of updateServers: onResponse after servers are saved, onUpdate when the
     * config flags an update, and onError with a message when init fails or the reply cannot be
     * handled.
     */
    interface Updater{
        fun onResponse()
        fun onError(err:String)
        fun onUpdate()
    }
    /**
     * "spl" reads SPLASH_STS and every other value reads MAIN_STS. Ads count as running only when
     * the stored string is exactly "on", and a missing key counts as "off".
     */
    fun isAdsRun(from:String):Boolean{
        return if (from=="spl"){
            myStorage.decodeString("SPLASH_STS","off")=="on"
        }else{
            myStorage.decodeString("MAIN_STS","off")=="on"
        }
    }
    /**
     * PILL corner size rounds each corner by half the shorter side, so a square view becomes a
     * circle and a wider one a capsule.
     */
    fun createCircularDrawable(backgroundColor:Int): MaterialShapeDrawable {
        val shapeAppearanceModel = ShapeAppearanceModel.builder()
            .setAllCornerSizes(ShapeAppearanceModel.PILL)
            .build()

        val shapeDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        shapeDrawable.fillColor = ColorStateList.valueOf(backgroundColor)

        return shapeDrawable
    }
    /**
     * allowMe and allowAll write the same two SETTING keys, both true here and both false in
     * allowAll, so the two calls overwrite each other.
     */
    fun allowMe(){
        settingsStorage.encode("pref_per_app_proxy",true)
        settingsStorage.encode("pref_bypass_apps",true)
    }
    fun allowAll(){
        settingsStorage.encode("pref_per_app_proxy",false)
        settingsStorage.encode("pref_bypass_apps",false)
    }
    fun checkVpnTimeout(){
        // With no stored connect time, MMKV returns 0, so the elapsed time equals the current
        // epoch time and the limit is always exceeded.
        val durationMilliseconds = System.currentTimeMillis()- myStorage.decodeLong("LAST_USER_CONNECTED_TOME")

        // TIME is in minutes. The default "60" gives 60*1000*60 = 3,600,000 ms, so the service
        // stops once more than an hour has passed since the stored connect time.
        if (durationMilliseconds> getVPNTime()*1000*60) {
            logMessage("checkC${(System.currentTimeMillis()- myStorage.decodeLong("LAST_USER_CONNECTED_TOME")) > getVPNTime()*(1000*60)}")
            Utils.stopVService(main)
            showNotification("sys")
        }
    }
    fun shakeView(view: View, listener: Animation.AnimationListener? = null) {
        val shakeAnimation = AnimationUtils.loadAnimation(view.context, R.anim.shake)
        listener?.let { shakeAnimation.setAnimationListener(listener) }
        view.startAnimation(shakeAnimation)
    }
    fun getVPNTime():Long{
        // The stored value must be a numeric string, or toLong throws NumberFormatException to the
        // caller.
        return myStorage.decodeString("TIME","60").toString().toLong()
    }
    fun getAdMeTime(adMeType:String):Int{
        // Both "spl" and "spl_bc" read SP_AD_WAIT_TIME with default 25. Any other type reads
        // AD_WAIT_TIME with default 30.
        return if (adMeType=="spl" || adMeType == "spl_bc"){
            myStorage.decodeString("SP_AD_WAIT_TIME","25").toString().toInt()
        }else{
            myStorage.decodeString("AD_WAIT_TIME","30").toString().toInt()
        }

    }
    fun isEligibleToImport(cn: String): Boolean {
        return cn == "IR"
    }
    fun updateServers(updater: Updater, activity:AppCompatActivity){
        val platModel = myStorage.decodeString("DEV","null").toString()
        // The DEV string goes through main.eli before AES encryption. A missing key gives the
        // literal "null" as input.
        val pass = MyCrypto.aesEncrypt(main.eli(platModel),"AES_KEY_PLACEHOLDER")

        val passVersion = "1"
        val encryptedPassVersion = MyCrypto.aesEncrypt(passVersion,"AES_KEY_PLACEHOLDER")

        // Init runs on initScope's pool and not the caller's thread, so the Updater callbacks must
        // not assume they run on the UI thread.
        initScope.launch {
            Libv2ray.init(pass,getMD5Sign(activity),encryptedPassVersion,object : OnInitDone{
                override fun onF(s: String) {
                    updater.onError(s)
                    logMessage(s)

                }

                override fun onNLM(s: String) {
                    // This callback never reaches the updater. The message is only recorded to
                    // Crashlytics as a non-fatal Throwable.
                    val e = Throwable(s)
                    FirebaseCrashlytics.getInstance().recordException(e)
                }

                override fun onS(s: String) {
                    try {
                        val decrypted = MyCrypto.aesDecrypt(s,"AES_KEY_PLACEHOLDER")
                        logMessage(decrypted)
                        // A reply that does not decrypt, is not JSON or lacks a key throws, and the
                        // catch below hands it to the updater as an error.
                        val config = JSONObject(decrypted)
                        // The admob block and the blocked package list are saved before the update
                        // check, so they are stored even when the update path returns early.
                        val admob = config.getJSONObject("admob")
                        SMM.saveAdmob(admob,activity)

                        val blockedPacks = config.getJSONArray("blocked_packages")
                        SMM.savePacks(blockedPacks)

                        // The raw JSON value is compared with the string "on", so only a JSON
                        // string "on" matches. On a match, servers are not saved and onResponse is
                        // not called.
                        if (admob["update"]=="on"){
                            updater.onUpdate()
                            return
                        }

                        // Both arrays are read before SMM.saveServers runs. If either is missing,
                        // nothing is saved and the catch reports the error.
                        val vpnServers = config.getJSONArray("servers")
                        val splashServers = config.getJSONArray("splash")
                        SMM.saveServers(vpnServers,splashServers)
                        updater.onResponse()
                    } catch (e: Exception) {
                        updater.onError(e.toString())
                        logMessage(e.toString())
                    }
                }

            } )
        }
        val url = "https://config.example/config8.php"

        // The request is built but never added to a queue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            { response ->
                val decrypted = MyCrypto.aesDecrypt(response,"")
                val config = JSONObject(decrypted)
                val admob = config.getJSONObject("admob")
                val vpnServers = config.getJSONArray("servers")
                SMM.saveServers(vpnServers,vpnServers)
                updater.onResponse()
            },
            { err ->
                logMessage(err.message.toString())
            }
        )

        Volley.newRequestQueue(main).stop()
    }
    fun isLogsEnabled():Boolean{
        return myStorage.decodeBool("LOGS_ENABLED",false)
    }
    /**
     * Both timer calls build an explicit Intent for TimerV, so stopTimerService stops the same
     * component that startTimerService started.
     */
    fun startTimerService(context: Context){
        context.startService(Intent(context,TimerV::class.java))
    }
    fun stopTimerService(context: Context){
        context.stopService(Intent(context,TimerV::class.java))
    }
    fun gotoRatePage(context:Context){
        try {
            // setPackage limits the intent to the Play Store app. Without it installed,
            // startActivity throws, the catch only prints the stack trace, and no browser fallback
            // is tried.
            val playStoreAppLink = "https://play.google.com/store/apps/details?id=${context.packageName}"
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(playStoreAppLink)
                setPackage("com.android.vending")
            }
            context.startActivity(intent)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    fun gotoAppPage(context: Context) {
        // APP_PACKAGE is parsed as a full URI, not a package name. This call is not wrapped in
        // try, so an unresolvable URI throws to the caller.
        val viewIntent = Intent(
            "android.intent.action.VIEW",
            Uri.parse(myStorage.decodeString("APP_PACKAGE","nil"))
        )
         context.startActivity(viewIntent)
    }
    private fun getSignature(act:AppCompatActivity): Signature {
        var returnValue: Signature
        // From API 28 it reads the signing certificates, and below that the older signatures
        // field. Either way only the first signer is used, and the !! throws if the array is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = act.packageManager.getPackageInfo(act.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = packageInfo.signingInfo
            val signature = signingInfo?.apkContentsSigners
            returnValue = signature!![0]
        } else {
            val packageInfo = act.packageManager.getPackageInfo(act.packageName, PackageManager.GET_SIGNATURES)
            val signature = packageInfo?.signatures
            returnValue = signature!![0]
        }
        return returnValue
    }
    fun cancelNotification(context:Context){
        val notificationManager = NotificationManagerCompat.from(context)
        // Uses the same id as notify in showNotification, so this removes the reconnect
        // notification.
        notificationManager.cancel(20230924)
    }
    internal fun getMD5Sign(context:AppCompatActivity): String? {
        // Hashes the first signer's bytes and AES-encrypts the hex string. The result is what
        // updateServers passes to Libv2ray.init.
        logMessage(getMD5(getSignature(context).toByteArray()))
        return MyCrypto.aesEncrypt(getMD5(getSignature(context).toByteArray()),"AES_KEY_PLACEHOLDER")
    }
    private fun getMD5(sig: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(sig)
        // An MD5 digest is 16 bytes, so the hex string is always 32 characters and is uppercased
        // here.
        val digest = md.digest()
        return byteToHex(digest).uppercase()
    }
    @OptIn(ExperimentalStdlibApi::class)
    @RequiresApi(Build.VERSION_CODES.S)
    fun byteToHex(bytes: ByteArray): String {
        // Default HexFormat writes two lowercase digits per byte with no separators. For example,
        // bytes 0x0A, 0xFF become "0aff".
        return bytes.toHexString(HexFormat {})
    }
    @OptIn(ExperimentalStdlibApi::class)
    @RequiresApi(Build.VERSION_CODES.S)
    fun hexToByte(hex: String): ByteArray {
        // Reverses byteToHex. The input must have an even number of hex digits, or hexToByteArray
        // throws IllegalArgumentException.
        return hex.hexToByteArray(HexFormat { })
    }
    fun showNotification(from:String) {
        val ctx = main
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        createNotificationChannel(ctx)

        // Tapping the notification or its action opens AI. FLAG_IMMUTABLE is needed on API 31+
        // when creating a PendingIntent.
        val pendingIntent: PendingIntent = PendingIntent
            .getActivity(ctx, 0, Intent(ctx, AI::class.java),PendingIntent.FLAG_IMMUTABLE)

        // The channel id must match the one registered in createNotificationChannel, or the
        // notification is not shown on API 26+.
        var builder =
            NotificationCompat.Builder(ctx,
                "CONNECT_AGAIN_CHANNEL"
            )
                .setSmallIcon(R.drawable.notification_main)
                .setContentText(ctx.getString(R.string.clickToConnectToSufi))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setSilent(true)

        // "sys" comes from checkVpnTimeout and adds a title. Any other caller gets a connect
        // action button that reuses the same intent instead.
        if(from == "sys"){
            builder = builder.setContentTitle(ctx.getString(R.string.connectToSufi))
        }else{
            builder = builder.addAction(R.drawable.power,ctx.getString(R.string.connect),pendingIntent)
        }
        with(NotificationManagerCompat.from(ctx)) {

            // Without POST_NOTIFICATIONS the method returns without posting, and the caller is not
            // told.
            if (ActivityCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            notify(20230924, builder.build())
        }
    }
    private fun createNotificationChannel(context:Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Connect Again"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("CONNECT_AGAIN_CHANNEL", name, importance)
            // Creating a channel that already exists with this id does not duplicate it, so
            // calling this on every notification is harmless.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun getGradient2(context: Context, reveres:Boolean):GradientDrawable{
        val back =  GradientDrawable()
        // Two stops from SURFACE_5 to SURFACE_0. With reveres set, the lighter SURFACE_0 end moves
        // to the top.
        back.colors = intArrayOf(SurfaceColors.SURFACE_5.getColor(context),SurfaceColors.SURFACE_0.getColor(context))
        back.orientation = if (reveres)  GradientDrawable.Orientation.BOTTOM_TOP else GradientDrawable.Orientation.TOP_BOTTOM
        back.gradientType = GradientDrawable.LINEAR_GRADIENT
        back.shape = GradientDrawable.RECTANGLE
        return back
    }
    fun getGradient(context: Context, reveres:Boolean):GradientDrawable{
        val back =  GradientDrawable()
        // Four stops fade from SURFACE_3 down to SURFACE_0. The reveres flag flips the direction
        // just as it does in getGradient2.
        back.colors = intArrayOf(SurfaceColors.SURFACE_3.getColor(context),
            SurfaceColors.SURFACE_2.getColor(context),
            SurfaceColors.SURFACE_1.getColor(context),
            SurfaceColors.SURFACE_0.getColor(context)
        )
        back.orientation = if (reveres)  GradientDrawable.Orientation.BOTTOM_TOP else GradientDrawable.Orientation.TOP_BOTTOM
        back.gradientType = GradientDrawable.LINEAR_GRADIENT
        back.shape = GradientDrawable.RECTANGLE
        return back
    }
    fun getColorFromAttrs(context: Context, attr:Int):Int{
        val typedValue = TypedValue()
        // resolveRefs=true follows references to the final value. An attribute missing from the
        // theme leaves data at its default 0.
        context.theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }
    fun saveAdmobMani(context: Context){
        try {
            val packageManager: PackageManager = context.packageManager
            // A null metaData bundle or an unknown package throws, and the catch passes the error
            // to logMessage, whose body is empty.
            val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            applicationInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID",myStorage.decodeString("ADMOB_APP_ID","nil"))
        } catch (e: Exception) {
            logMessage(e.toString())
        }
    }
    fun show(message: String){
        // Same flag as isLogsEnabled. The toast is posted through findUI so it can be requested
        // from a non-UI thread.
        if(myStorage.decodeBool("LOGS_ENABLED",false)){
            findUI.post { Toast.makeText(main, message, Toast.LENGTH_SHORT).show() }
        }
    }
    @RequiresApi(Build.VERSION_CODES.N)
    fun formatMilliseconds(milliseconds: Long): String {
        // Hours are not wrapped at 24. For example, 3,723,000 ms gives "01:02:03", and 90,000,000
        // ms gives "25:00:00".
        val hours = TimeUnit.MILLISECONDS.toHours(milliseconds)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60

        return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds)
    }
    fun getISO(countryName:String):String{
        // Despite the name, this returns a country display name, not a code. The name is shown in
        // the device's default locale, so "germany" maps to DE and shows "Germany" on an English
        // device.
        return Locale(Locale.US.language, getCountryCode(countryName)).displayCountry
    }
    private fun getCountryCode(countryName: String): String {
        val isoCountryCodes = Locale.getISOCountries()

        // Linear scan over every ISO code, matching English country names without regard to case.
        // The first match wins, and no match falls through to the fixed fallback.
        for (countryCode in isoCountryCodes) {
            val locale = Locale("en", countryCode)
            val name = locale.getDisplayCountry(Locale.ENGLISH)
            if (countryName.equals(name, ignoreCase = true)) {
                return countryCode
            }
        }

        return "d"
    }
    fun showMessage(message: String){
        toast(main,message)
    }
    fun getCornerShape(elevation:Int, activity:AppCompatActivity, topLeft:Float, topRight:Float, bottomLeft:Float, bottomRight:Float): MaterialShapeDrawable {
        // Corner sizes are absolute values, not fractions, and each corner is set on its own. The
        // fill color comes from withSurface.
        val shapeAppearanceModel = ShapeAppearanceModel()
            .toBuilder()
            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeft)
            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRight)
            .setTopLeftCorner(CornerFamily.ROUNDED, topLeft)
            .setTopRightCorner(CornerFamily.ROUNDED, topRight)
            .build()

        val fullRoundedDrawable = MaterialShapeDrawable(shapeAppearanceModel)
        fullRoundedDrawable.fillColor = ColorStateList.valueOf(withSurface(elevation,activity))

        return fullRoundedDrawable
    }
    @RequiresApi(Build.VERSION_CODES.S)
    private fun withSurface(elevation:Int,activity:AppCompatActivity):Int{
        // Levels 0 to 5 use the fixed Material surface colors. Any other value, including a
        // negative one, goes through getDp and getColorForElevation.
        return when(elevation){
            0->SurfaceColors.SURFACE_0.getColor(activity)
            1-> SurfaceColors.SURFACE_1.getColor(activity)
            2-> SurfaceColors.SURFACE_2.getColor(activity)
            3-> SurfaceColors.SURFACE_3.getColor(activity)
            4-> SurfaceColors.SURFACE_4.getColor(activity)
            5-> SurfaceColors.SURFACE_5.getColor(activity)
            else -> SurfaceColors.getColorForElevation(activity, elevation.toFloat().getDp())
        }
    }
    fun getPrivacyPolicyUrl():String{
        return "https://policies.example/privacy/"
    }
    fun getTermsUrl():String{
        return "https://policies.example/terms/"
    }
    fun gotoBrowser(url:String,context:Context){
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    fun runCountIncrease(){
        // A missing count defaults to 1, so the first call stores 2. Separate processes share the
        // value because the store is multi-process.
        val count = myStorage.decodeInt("RUN_COUNT",1)
        myStorage.encode("RUN_COUNT",count+1)
    }
    fun getProgressWith2Number(number1:Int, number2: Int):Float{
        // Returns the gap as a percentage of number1. For example, 200 and 50 give 150/200*100 =
        // 75.0. With number1 = 0, the float division gives Infinity or NaN instead of throwing.
        val shortfall = number1-number2
        return (shortfall.toFloat()/number1)*100
    }
    fun logMessage(message: String){
        // Intentionally no-op
    }
    fun logErr(message: String){
        // Intentionally no-op
    }
    private val initScope: CoroutineScope by lazy {
            // Opened on first use by updateServers. Its two threads are shared by every later init
            // call and are never shut down here.
            val pool = Executors.newFixedThreadPool(2).asCoroutineDispatcher()
            CoroutineScope(pool)
        }
    private val myStorage:MMKV by lazy {
        // Multi-process mode lets other processes of the app, such as a service, read the same
        // values. MMKV must be initialized before the first access here.
        MMKV.mmkvWithID("STORAGE", MMKV.MULTI_PROCESS_MODE)
    }
    private val settingsStorage:MMKV by lazy {
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }
}
