/*
 * Hosts a web interface in a WebView and connects it to the VPN core. Page JavaScript calls the
 * SCNative Bridge, and core broadcasts go back to the page as JSON events through emit, which
 * calls window.scNative. The home page loads from the primary host and moves to the fallback host
 * after a 3-second timeout or a primary-host error. A token in the page's localStorage is mirrored
 * into the native account on every page finish and resume. Connecting checks account status, may
 * apply a new subscription link and pick the fastest server, then asks for VPN permission before
 * starting the service. Flags such as running, preparing, pinging and updBusy are shared between
 * the main thread, IO coroutines, the Bridge thread and a download thread.
 */
package com.belvetec.ang.ui.sc

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.ScLock
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.ui.settings.SettingsActivity
import com.belvetec.ang.util.Utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Нативная оболочка: веб-интерфейс в WebView, управление VPN-ядром и мост JS↔нативный код (SCNative).
 */
class ScActivity : ComponentActivity() {

    companion object {
        // Основной и резервный хосты веб-интерфейса.
        const val PRIMARY_HOST = "primary.example"
        /**
         * The port is part of the authority here, so pages on this host match allowedHosts only
         * when they are requested on this exact port.
         */
        const val FALLBACK_HOST = "fallback.example:9443"
        /**
         * Both home URLs already carry a query string, so dlUrl adds its deep-link parameter with
         * "&" rather than "?".
         */
        const val PRIMARY_HOME = "https://$PRIMARY_HOST/app/?native=1"
        const val FALLBACK_HOME = "https://$FALLBACK_HOST/app/?native=1"
        /**
         * ourSub finds the subscription by this remarks value, so changing it hides any
         * subscription already saved under the old value.
         */
        const val SUB_NAME = "Siberia Connect"

        // Базовые правила маршрутизации.
        const val BASE_ROUTING = """[
 {"remarks":"Bypass bittorrent","outboundTag":"direct","protocol":["bittorrent"]},
 {"remarks":"Block udp443","outboundTag":"block","port":"443","network":"udp"},
 {"remarks":"Direct LAN IP","outboundTag":"direct","ip":["geoip:private"]},
 {"remarks":"Direct LAN domains","outboundTag":"direct","domain":["geosite:private"]}
]"""

        // Базовые правила плюс российские домены и адреса напрямую.
        const val RU_ROUTING = """[
 {"remarks":"Bypass bittorrent","outboundTag":"direct","protocol":["bittorrent"]},
 {"remarks":"Block udp443","outboundTag":"block","port":"443","network":"udp"},
 {"remarks":"Direct LAN IP","outboundTag":"direct","ip":["geoip:private"]},
 {"remarks":"Direct LAN domains","outboundTag":"direct","domain":["geosite:private"]},
 {"remarks":"Siberia Connect: российские сайты напрямую","outboundTag":"direct","domain":[
  "domain:ru","domain:su","domain:xn--p1ai","domain:xn--80adxhks","domain:xn--d1acj3b",
  "domain:yandex.net","domain:yandex.com","domain:yastatic.net","domain:yandexcloud.net","domain:yandex.cloud",
  "domain:vk.com","domain:vk.me","domain:vkuser.net","domain:userapi.com","domain:vk-cdn.net","domain:vk-portal.net","domain:vkvideo.ru",
  "domain:mycdn.me","domain:okcdn.ru","domain:mail.ru","domain:imgsmail.ru","domain:mradx.net",
  "domain:2gis.com","domain:avito.st","domain:wbstatic.net","domain:wbbasket.ru","domain:ozone.ru","domain:ozonusercontent.com",
  "domain:sberbank.com","domain:sber.ru","domain:sbrf.ru","domain:tbank-online.com","domain:tinkoffjournal.ru",
  "domain:kaspersky.com","domain:drweb.com","domain:1c.ru","domain:mos.ru","domain:nalog.gov.ru","domain:gosuslugi.ru",
  "domain:rutube.ru","domain:dzen.ru","domain:kinopoisk.ru","domain:ivi.ru","domain:okko.tv","domain:start.ru","domain:wink.ru",
  "domain:max.ru","domain:oneme.ru","domain:rustore.ru","domain:hh.ru","domain:rzd.ru","domain:tutu.ru",
  "geosite:category-ru"]},
 {"remarks":"Siberia Connect: российские адреса напрямую","outboundTag":"direct","ip":["geoip:ru"]}
]"""

        // Российские приложения — помечаются как рекомендуемые для прямого доступа.
        val RU_DIRECT: Set<String> = setOf(
            "ru.sberbankmobile", "com.idamob.tinkoff.android", "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android", "ru.raiffeisen.rmobile", "ru.gazprombank.android.mobilebank.app",
            "com.openbank", "ru.rosbank.android", "ru.psbank.online", "ru.mts.money",
            "ru.pochtabank.pochtaapp", "ru.sovcombank.halvacard", "com.yandex.bank",
            "ru.ozon.fintech.finance", "ru.nspk.mirpay", "ru.nspk.sbpay", "ru.sberbank.sberbankid",
            "ru.uralsib.mb", "ru.akbars.mobile", "ru.bspb", "ru.mkb.mobile", "ru.rshb.dbo",
            "ru.unicredit.android", "ru.homecredit.mycredit", "ru.otpbank.mobile", "ru.rencredit.android",
            "ru.letobank.Prometheus", "com.qiwi.wallet", "ru.yoo.money", "ru.rostel",
            "ru.gosuslugi.goskey", "ru.fns.lkfl", "com.gnivts.selfemployed", "ru.mos.app", "ru.pfr.mobile",
            "com.wildberries.ru", "ru.ozon.app.android", "ru.beru.android", "ru.sbermegamarket.app",
            "com.avito.android", "ru.vkusvill", "ru.perekrestok.app", "ru.myspar", "ru.magnit.express.android",
            "ru.lenta.lentochka", "ru.dns.shop.android", "ru.mvideo.mobile", "ru.eldorado.app",
            "ru.lamoda.android", "ru.goldapple", "ru.detmir.dmbonus", "ru.samokat.mobile",
            "ru.yandex.taxi", "ru.yandex.yandexmaps", "ru.yandex.yandexnavi", "ru.foodfox.client",
            "ru.yandex.lavka", "com.deliveryclub", "ru.dodopizza.app", "ru.dublgis.dgismobile",
            "ru.rzd.pass", "ru.tutu.tutu_emp", "com.citymobil", "ru.yandex.metro", "ru.yandex.yandexbus",
            "ru.aviasales",
            "ru.yandex.searchplugin", "com.yandex.browser", "ru.yandex.mail", "ru.yandex.disk", "ru.yandex.music",
            "ru.kinopoisk", "com.vkontakte.android", "ru.ok.android", "ru.mail.mailapp", "ru.rutube.app",
            "ru.vk.store", "com.vk.vkvideo", "ru.oneme.app", "ru.mts.mymts", "ru.beeline.services",
            "ru.megafon.mlk", "ru.tele2.mytele2", "ru.hh.android", "ru.yota.android", "ru.gismeteo.gismeteo"
        )

        // Приложения, которые всегда идут через VPN и не переносятся в прямой доступ.
        val NEED_VPN: Set<String> = setOf(
            "com.google.android.youtube", "com.google.android.apps.youtube.music",
            "com.google.android.youtube.tv", "app.revanced.android.youtube",
            "app.rvx.android.youtube", "com.vanced.android.youtube",
            "com.instagram.android", "com.instagram.barcelona",
            "com.facebook.katana", "com.facebook.orca", "com.facebook.lite",
            "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
            "org.telegram.messenger.web", "org.thunderdog.challegram", "org.telegram.plus",
            "com.twitter.android", "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
            "com.discord",
            "com.openai.chatgpt", "com.anthropic.claude", "com.google.android.apps.bard",
            "ai.x.grok", "ai.perplexity.app.android", "com.microsoft.copilot",
            "com.netflix.mediaclient", "com.spotify.music", "com.linkedin.android",
            "com.reddit.frontpage", "com.pinterest", "tv.twitch.android.app",
            "com.snapchat.android", "org.thoughtcrime.securesms", "com.viber.voip",
            "com.skype.raider",
            "com.patreon.android", "com.medium.reader", "com.soundcloud.android",
            "com.deezer.android.app", "com.tumblr", "com.quora.android", "com.duolingo",
            "com.android.chrome", "com.chrome.beta", "org.mozilla.firefox",
            "org.mozilla.firefox_beta", "com.opera.browser", "com.opera.mini.native",
            "com.brave.browser", "com.microsoft.emmx", "com.sec.android.app.sbrowser",
            "com.mi.globalbrowser", "com.duckduckgo.mobile.android", "com.vivaldi.browser",
            "com.kiwibrowser.browser",
            "com.google.android.apps.photos", "com.google.android.gm",
            "com.google.android.apps.docs", "com.google.android.apps.translate")
    }

    /**
     * This is lazy because the activity's Context cannot be used while fields are being
     * initialized. It holds the keys auto, ru_direct, since, tok_seen, direct_removed, defaults_v4
     * and defaults_v6.
     */
    private val prefs by lazy { getSharedPreferences("sc_app", Context.MODE_PRIVATE) }

    // Хосты, которые открываются внутри WebView.
    private val allowedHosts get() = listOf(PRIMARY_HOST, FALLBACK_HOST).filter { it.isNotBlank() }

    /**
     * emit and syncToken check isInitialized before using it, because broadcasts and coroutine
     * results can arrive before onCreate has created it.
     */
    private lateinit var web: WebView
    /**
     * Once this is set, neither the timeout nor onReceivedError switches hosts again, so the two
     * hosts cannot bounce back and forth.
     */
    private var fallbackTried = false
    /**
     * Only onPageFinished sets this, and only for an /app/ path on an allowed host. Pages that
     * open elsewhere leave it false.
     */
    private var homeLoaded = false
    /**
     * It runs only the home-load timeout. Each loadHome clears its queue, so at most one timeout
     * is pending at a time.
     */
    private val homeHandler = Handler(Looper.getMainLooper())

    /** URL последней инициированной загрузки главной — фолбэк строится от него. */
    private var currentHome: String = PRIMARY_HOME

    /**
     * The account receives the preferences and a lambda that returns devId(), so the ID is
     * computed only when the account asks for it.
     */
    internal val account by lazy { ScAccount(prefs) { devId() } }

    /**
     * Maps a server guid to its last measured delay in ms, with -1 meaning no response. measureAll
     * writes it on IO threads and Bridge.servers reads it on the JavaScript thread, so it needs a
     * concurrent map.
     */
    private val pings = ConcurrentHashMap<String, Long>()

    /**
     * stateReceiver writes this on the main thread. Bridge methods and IO coroutines read it, so
     * it is volatile.
     */
    @Volatile internal var running = false
    /**
     * connectFlow sets this and returns early while it is true, so a second connect tap during the
     * status check and server pick is ignored.
     */
    @Volatile private var preparing = false
    /**
     * Bridge.pingAll sets this before it launches a measurement. A second call returns at once
     * while it is still true.
     */
    @Volatile internal var pinging = false
    /**
     * While true, updRun will not start a second download thread. The thread's finally block
     * clears it.
     */
    @Volatile private var updBusy = false
    /**
     * Points to the downloaded APK only after its package name has been checked. updRun installs
     * this file directly and does not download again.
     */
    private var updFile: File? = null
    /**
     * Set when installing needs the unknown-sources permission. onResume reads it to retry the
     * install after the user returns from settings.
     */
    private var updPending = false
    /**
     * Wall-clock ms of the last automatic server switch. Its starting value of 0 means the first
     * start failure always qualifies for a retry.
     */
    private var lastFailover = 0L

    // Тот же путь на резервном хосте, иначе резервная главная.
    private fun fallbackOf(url: String) =
        if (url.startsWith("https://$PRIMARY_HOST/")) url.replaceFirst("https://$PRIMARY_HOST/", "https://$FALLBACK_HOST/")
        else FALLBACK_HOME

    /**
     * Records the URL in currentHome so onReceivedError can map the same path to the fallback
     * host. Pass fallback = true when this load is already the fallback, so no further switch
     * happens.
     */
    private fun loadHome(url: String, fallback: Boolean = false) {
        currentHome = url
        homeLoaded = false
        fallbackTried = fallback
        // The load is started before the timeout is posted. The timeout checks homeLoaded, which
        // onPageFinished sets when the /app/ page arrives.
        web.loadUrl(url)
        // Если главная не загрузилась за 3 с — переходим на резервный хост.
        homeHandler.removeCallbacksAndMessages(null)
        // The callback captures this call's url. fallbackOf therefore maps the same path onto the
        // fallback host, for example a primary /app/?native=1&dl=code URL becomes the same URL on
        // FALLBACK_HOST.
        homeHandler.postDelayed({
            // A fallback load passed fallbackTried = true, so its own timeout does nothing. A slow
            // fallback is never retried.
            if (!homeLoaded && !fallbackTried && FALLBACK_HOST.isNotBlank()) {
                // The nested call clears the handler again and posts its own timeout, which does
                // nothing because fallback is true.
                loadHome(fallbackOf(url), fallback = true)
            }
        }, 3000)
    }

    /**
     * Order matters here. The WebView and its clients are set up before any load. The account and
     * deep link decide the first URL. Background setup, the receiver and the state request come
     * after.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xFF081A3D.toInt()
        window.navigationBarColor = 0xFF060F2A.toInt()

        // The WebView is the whole content view. Every later use goes through the web field.
        web = WebView(this).apply { setBackgroundColor(0xFF060F2A.toInt()) }
        setContentView(web)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true               // localStorage — токен пользователя
            mediaPlaybackRequiresUserGesture = false
            // The version in this marker is a literal, and Bridge.version() returns the same
            // literal, so the two must be changed together.
            userAgentString = "$userAgentString SiberiaConnectApp/1.2.3"
        }
        // Every page loaded in this WebView can call the Bridge methods as window.SCNative. Those
        // calls run on a WebView background thread, not the main thread.
        web.addJavascriptInterface(Bridge(), "SCNative")
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            // Returning false keeps the navigation inside the WebView. Only http or https on an
            // allowed authority, port included, qualifies.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Чужие схемы и хосты — во внешний браузер.
                val uri = request.url
                return if ((uri.scheme == "https" || uri.scheme == "http") &&
                    allowedHosts.contains(uri.authority)
                ) {
                    false
                } else {
                    // Returning true cancels the in-WebView load once the URL has been handed to
                    // another app.
                    openExternal(uri.toString()); true
                }
            }
            // This fires for every page. syncToken does its own host check, so it is called
            // whether or not the page counted as the home page.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                // Главная считается загруженной только по /app/ на разрешённом хосте.
                val u = try { url?.let { Uri.parse(it) } } catch (_: Throwable) { null }
                if (u != null && u.authority in allowedHosts && u.path?.startsWith("/app/") == true) {
                    homeLoaded = true
                    // Cancelling the pending timeout here stops a slow but successful primary load
                    // from being replaced by the fallback.
                    homeHandler.removeCallbacksAndMessages(null)
                }
                syncToken()
            }
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String?, failingUrl: String?,
            ) {
                // Only the failing URL's authority is used here. The error code and description
                // are ignored.
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Ошибка основного хоста → резервный.
                val u = try { Uri.parse(failingUrl).authority } catch (_: Throwable) { null }
                // Only failures on the primary host trigger a switch. currentHome is used rather
                // than the failing URL, so a failed subresource on the primary host also moves the
                // whole home page to the fallback.
                if (!fallbackTried && u in allowedHosts && u == PRIMARY_HOST && FALLBACK_HOST.isNotBlank()) {
                    loadHome(fallbackOf(currentHome), fallback = true)
                }
            }
        }

        // Back is passed to the page first. window.scBack returns truthy when the page handled it.
        // Otherwise the task moves to the background and the activity is not finished.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The callback gets a JSON-encoded result such as "1" in quotes, so the check
                // looks for the digit instead of comparing for equality.
                web.evaluateJavascript("(window.scBack && window.scBack()) ? '1' : '0'") { res ->
                    if (res == null || !res.contains("1")) moveTaskToBack(true)
                }
            }
        })

        // Restoring saved WebView state skips auto-registration and the home load. No fallback
        // timeout is posted in that case.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else {
            // Whether a subscription with servers already exists is passed in, so
            // needsAutoRegister can skip registration for devices that already have servers.
            val needReg = account.needsAutoRegister(hasSubNow())
            // A valid login code in the launch intent takes priority over auto-registration, and
            // the page handles it through the dl or dla parameter.
            val dlCode = dlCode(intent)
            if (needReg && dlCode == null) {
                // Сначала авто-регистрация устройства, затем главная.
                val readyUrl = dlUrl(intent) ?: PRIMARY_HOME
                // Registration runs on IO before the first page load, so the page starts with the
                // native token and subscription already in place.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // account.last is applied only when its state is "active". Failures are
                        // swallowed so the home page still loads.
                        if (account.autoRegister()) applyActiveLink(account.last)
                    } catch (_: Throwable) {
                    }
                    // readyUrl was computed before the coroutine started. dlCode is null on this
                    // path, so it is always PRIMARY_HOME here.
                    runOnUiThread { loadHome(readyUrl) }
                }
            } else {
                // dlUrl returns null when there is no valid deep-link code, and the plain home URL
                // is used instead.
                loadHome(dlUrl(intent) ?: PRIMARY_HOME)
            }
        }

        // ensureGeoFiles is synchronized, so this call and one from startCore cannot copy the same
        // file at the same time.
        lifecycleScope.launch(Dispatchers.IO) { ensureGeoFiles() }
        // Первый запуск (defaults_v6): раздельный режим по приложениям и российская маршрутизация.
        lifecycleScope.launch(Dispatchers.IO) { syncDirectApps(firstRun = !prefs.getBoolean("defaults_v6", false)) }
        // A one-time flag. The speed setting is turned on once and is not forced again if the user
        // later turns it off.
        if (!prefs.getBoolean("defaults_v4", false)) {
            MmkvManager.encodeSettings("pref_speed_enabled", true)
            prefs.edit().putBoolean("defaults_v4", true).apply()
        }

        // stateReceiver only hears broadcasts with this action. The flags come from
        // Utils.receiverFlags().
        ContextCompat.registerReceiver(this, stateReceiver,
            IntentFilter("com.siberiaconnect.vpn.action.activity"), Utils.receiverFlags())
        // The same request is sent in onResume. Its reply comes back through stateReceiver, so
        // running and the page catch up with a core started earlier.
        MessageHelper.sendMsg2Service(this, 1, "")
        // Разрешение на уведомления (Android 13+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This pairs with web.restoreState in onCreate. Without it, a recreated activity would
        // reload the home page from the start.
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Возврат из «Неизвестные источники» — доустанавливаем отложенное обновление.
        if (updPending && updCanInstall()) {
            // The flag is cleared before installing. If permission is missing again, updInstall
            // sets it again.
            updPending = false
            updFile?.let { updInstall(it) }
        }
        // Запрос актуального состояния ядра.
        MessageHelper.sendMsg2Service(this, 1, "")
        // Токен мог измениться, пока приложение было в фоне.
        syncToken()
    }

    override fun onDestroy() {
        // Removing the pending fallback timeout keeps it from calling loadHome on a destroyed
        // WebView.
        homeHandler.removeCallbacksAndMessages(null)
        try {
            // Errors are swallowed so a receiver that is already unregistered cannot stop
            // super.onDestroy from running.
            unregisterReceiver(stateReceiver)
        } catch (_: Throwable) {
        }
        // Errors from this service message are ignored, so destruction always reaches
        // super.onDestroy.
        try { MessageHelper.sendMsg2Service(this, 2, "") } catch (_: Throwable) {}
        super.onDestroy()
    }

    // ── Состояние ядра (broadcast) → в WebView ─────────────

    private val stateReceiver = object : BroadcastReceiver() {
        // A receiver registered without a handler runs on the main thread, so lastFailover and the
        // calls into connectFlow are made from that thread.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // 11/31 — ядро запущено, 12/41 — остановлено, 32 — запуск не удался.
                when (it.getIntExtra("key", 0)) {
                    // "since" is written only when it is absent, so repeated "on" events keep the
                    // first start time. stats() reports it to the page for the uptime display.
                    11, 31 -> {
                        running = true
                        if (prefs.getLong("since", 0L) == 0L)
                            prefs.edit().putLong("since", System.currentTimeMillis()).apply()
                        emit(JSONObject().put("type", "state").put("state", "on"))
                    }
                    // Removing "since" makes stats() return 0, which shows the page that no
                    // connection is running.
                    12, 41 -> {
                        running = false
                        prefs.edit().remove("since").apply()
                        emit(JSONObject().put("type", "state").put("state", "off"))
                    }
                    // With auto mode on, more than one server and over 180000 ms since the last
                    // switch, the failure becomes a new connectFlow. Otherwise the page gets an
                    // error state with the broadcast's content text.
                    32 -> {
                        running = false
                        // Авто-режим: не чаще раза в 3 минуты пробуем подключиться заново с выбором сервера.
                        if (autoMode() && System.currentTimeMillis() - lastFailover > 180_000 &&
                            serverCount() > 1
                        ) {
                            // The timestamp is stored before reconnecting, so a second failure
                            // within three minutes shows the error instead of looping.
                            lastFailover = System.currentTimeMillis()
                            emit(JSONObject().put("type", "toast")
                                .put("text", "Сервер не ответил — выбираю другой"))
                            connectFlow()
                        } else {
                            emit(JSONObject().put("type", "state").put("state", "error")
                                .put("error", it.getStringExtra("content") ?: ""))
                        }
                    }
                }
            }
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, so emit can be called from any thread.
     * JSONObject.toString() produces a JavaScript object literal, and the window.scNative guard
     * makes pages without a handler ignore the event.
     */
    internal fun emit(ev: JSONObject) {
        runOnUiThread { if (::web.isInitialized) web.evaluateJavascript("window.scNative && window.scNative($ev)", null) }
    }

    /**
     * Callers on other threads go through Bridge.openExternal, which switches to the UI thread. If
     * no app can handle the URL, the page gets a toast event instead.
     */
    internal fun openExternal(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            emit(JSONObject().put("type", "toast").put("text", "Не удалось открыть ссылку"))
        }
    }

    // ── Идентификация устройства ──

    private fun devId(): String {
        // If ANDROID_ID is missing, every such device hashes the same string and gets the same ID.
        val aid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "none"
        // The same ANDROID_ID always gives the same result. The package-name text is hashed
        // together with it.
        val md = MessageDigest.getInstance("SHA-256")
        md.update("sc:$aid:com.siberiaconnect.vpn".toByteArray())
        // Only the first 12 bytes of the 32-byte digest are kept as lowercase hex. The result is
        // "and-" plus 24 hex characters, 28 characters in all.
        return "and-" + md.digest().take(12).joinToString("") { "%02x".format(it) }
    }

    // ── Подписка Siberia Connect ───────────

    internal fun ourSub(): SubscriptionCache? =
        MmkvManager.decodeSubscriptions().find {
            // A subscription must match both the remarks value and ScLock.isOurSub. The first
            // match is used.
            it.subscription?.remarks == SUB_NAME && ScLock.isOurSub(it)
        }

    // Сохраняем ссылку подписки и сразу обновляем список серверов.
    private fun applySub(url: String): JSONObject {
        // Every return value carries type "sub" and an ok flag, so callers and the page can check
        // the outcome.
        val resp = JSONObject().put("type", "sub")
        // URLs that ScLock rejects are refused before anything is stored.
        if (!ScLock.isAllowedSubUrl(url))
            return resp.put("ok", false).put("error", "Это не ключ Siberia Connect")
        // An existing subscription is updated in place and keeps its guid, so its server list and
        // the current selection stay linked to it.
        val existing = ourSub()
        val item = existing?.subscription ?: SubscriptionItem()
        item.remarks = SUB_NAME
        item.url = url
        item.enabled = true
        item.autoUpdate = true
        item.updateInterval = 60
        // The request headers are stored as a JSON string and include the same devId() value the
        // page sees through Bridge.deviceId.
        item.requestHeaders = JSONObject()
            .put("x-hwid", devId())
            .put("x-device-os", "Android")
            .put("x-ver-os", Build.VERSION.RELEASE ?: "")
            .put("x-device-model", Build.MODEL ?: "")
            .toString()
        // An empty guid is passed when no subscription exists yet, and the stored record is looked
        // up again afterwards.
        MmkvManager.encodeSubscription(existing?.guid ?: "", item)
        // Looking the record up again gives the guid MmkvManager actually stored. It also fails if
        // ScLock.isOurSub does not accept the saved item.
        val found = ourSub()
            ?: return resp.put("ok", false).put("error", "Не удалось сохранить подписку")
        val result = AngConfigManager.updateConfigViaSub(found)
        try {
            // Failures in syncOne are ignored, so the result depends only on the server list
            // stored by updateConfigViaSub.
            SubscriptionUpdater.syncOne(applicationContext, found.guid)
        } catch (_: Throwable) {
        }
        // ok depends on the stored server count, not on result.successCount, which is only
        // reported as "updated".
        val count = MmkvManager.decodeServerList(found.guid).size
        if (count > 0) {
            val current = MmkvManager.getSelectServer()
            // The current server is kept if it is still in the new list. Otherwise the first
            // server of the list is selected, so requestStart always finds a selection after a
            // successful update.
            if (current == null || current !in MmkvManager.decodeServerList(found.guid))
                MmkvManager.setSelectServer(
                    MmkvManager.decodeServerList(found.guid).first()
                )
        }
        // When there are no servers, the error tells the user to check the network or the device
        // limit. The page shows that text.
        return resp.put("ok", count > 0).put("count", count).put("updated", result.successCount)
            .put("error", if (count > 0) "" else "Сервер не выдал список. Проверь интернет или лимит устройств")
    }

    // В подписке только заглушки 127.0.0.1 — сервер ключ не принял.
    private fun placeholderOnly(): Boolean {
        val g = ourSub()?.guid ?: return true
        val list = MmkvManager.decodeServerList(g)
        return list.isNotEmpty() && list.all { MmkvManager.decodeServerConfig(it)?.server == "127.0.0.1" }
    }

    // Пробуем все варианты ссылки до первого, который дал настоящие серверы.
    internal fun applySubAny(url: String): JSONObject {
        // Keeps the last result so that, if every candidate fails, the caller sees the last
        // failure reason.
        var last: JSONObject? = null
        // Candidates are tried in ScLock's order. Each one overwrites the stored subscription URL,
        // so a failed run leaves the last candidate saved.
        for (u in ScLock.subCandidates(url)) {
            val res = try {
                applySub(u)
            } catch (t: Throwable) {
                JSONObject().put("type", "sub").put("ok", false)
                    .put("error", t.message ?: "Ошибка")
            }
            last = res
            // The first candidate that yields real servers is returned at once, and later
            // candidates are not tried.
            if (res.optBoolean("ok") && !placeholderOnly()) return res
            // A run whose servers are all placeholders is turned into a failure, and the loop
            // moves on to the next candidate.
            if (res.optBoolean("ok"))
                res.put("ok", false)
                    .put("error", "Сервер не принял ключ — проверь лимит устройств")
        }
        // If ScLock returns no candidates, the URL is applied once directly. Exceptions from that
        // call are not caught here.
        return last ?: applySub(url)
    }

    /**
     * Only the main thread uses this, during onCreate. Bridge.hasSub repeats the same check for
     * the page.
     */
    private fun hasSubNow(): Boolean {
        val g = ourSub()?.guid ?: return false
        return MmkvManager.decodeServerList(g).isNotEmpty()
    }

    /**
     * Automatic failover in stateReceiver needs more than one server, because switching has no
     * effect otherwise.
     */
    private fun serverCount(): Int {
        val g = ourSub()?.guid ?: return 0
        return MmkvManager.decodeServerList(g).size
    }

    /**
     * Auto mode is on by default, until select or setAutoMode saves false.
     */
    private fun autoMode(): Boolean = prefs.getBoolean("auto", true)

    // Активный статус аккаунта несёт ссылку подписки — применяем её, если она новая.
    private fun applyActiveLink(st: JSONObject?) {
        // A null status or any state other than "active" makes this do nothing.
        if (st?.optString("state") != "active") return
        val link = st.optString("link")
        // The link is skipped when it is one of the candidate forms of the URL already saved, so
        // the same key in another form does not trigger another update.
        if (ScLock.isAllowedSubUrl(link) &&
            link !in ScLock.subCandidates(ourSub()?.subscription?.url)
        ) {
            applySubAny(link)
        }
    }

    // Синхронизация токена между localStorage WebView и нативным аккаунтом.
    private fun syncToken() {
        // onPageFinished and onResume can both call this before or after the WebView exists.
        if (!::web.isInitialized) return
        val u = web.url ?: return
        // Tokens are read and written only on pages from an allowed host, so other pages never get
        // the native token.
        if (allowedHosts.none { u.startsWith("https://$it/") }) return
        // A failed localStorage read returns an empty string, which the page-has-no-token branch
        // handles.
        web.evaluateJavascript("(function(){try{return localStorage.getItem('sc_tok')||''}catch(e){return ''}})()") { v ->
            // Результат evaluateJavascript приходит строкой в JSON-кавычках.
            val tok = try { (JSONTokener(v ?: "").nextValue() as? String) ?: "" } catch (_: Throwable) { "" }
            // If the page has a token, the page wins. Otherwise the native token is pushed once,
            // and it is cleared if the page drops it later.
            val cur = account.token
            if (tok.isNotEmpty()) {
                if (tok != cur) account.adopt(tok)
                // tok_seen records that the page has held this token, so a later empty read counts
                // as a logout.
                prefs.edit().putString("tok_seen", tok).apply()
            } else if (cur.isNotEmpty()) {
                // Веб без токена: первый раз передаём ему нативный токен, повторно — сбрасываем нативный.
                if (prefs.getString("tok_seen", "") == cur) {
                    // For example, if native token X equals tok_seen X while the page is now
                    // empty, the page logged out, so the native token is cleared too.
                    account.adopt("")
                } else {
                    // For example, on first run the native token is X and tok_seen is empty. X is
                    // written to localStorage and the page reloads, and the next finish reads X
                    // back and settles.
                    prefs.edit().putString("tok_seen", cur).apply()
                    // JSONObject.quote escapes the token into a valid JavaScript string literal
                    // before it goes into the script.
                    val q = JSONObject.quote(cur)
                    web.evaluateJavascript(
                        "try{localStorage.setItem('sc_tok',$q);location.reload()}catch(e){}", null)
                }
            }
        }
    }

    // ── Подключение ───────────────────────────────────────────────────

    private fun connectFlow() {
        // A call that arrives while a flow is preparing is dropped. Any later flow can run once
        // the finally block clears the flag.
        if (preparing) return
        preparing = true
        emit(JSONObject().put("type", "state").put("state", "connecting"))
        lifecycleScope.launch(Dispatchers.IO) {
            // It starts as true, so a failed or null status check still lets the connection go
            // ahead. Only a status in BAD_STATES blocks it.
            var authorized = true
            try {
                val st = try { account.status() } catch (_: Throwable) { null }
                if (st != null) {
                    val state = st.optString("state")
                    // A bad status sends an account event and an error state to the page, and no
                    // start is requested.
                    if (state in ScAccount.BAD_STATES) {
                        authorized = false
                        val msg = st.optString("message").ifEmpty { "Нет активной подписки" }
                        emit(JSONObject().put("type", "account").put("state", state).put("message", msg))
                        emit(JSONObject().put("type", "state").put("state", "error").put("error", msg))
                        // Истёкшая подписка → экран тарифов.
                        if (state == "expired") runOnUiThread {
                            // The check is needed because this runs later on the UI thread.
                            // go('plans') is wrapped in try so pages without it ignore the call.
                            if (::web.isInitialized)
                                web.evaluateJavascript("try{go('plans')}catch(e){}", null)
                        }
                    } else {
                        // An active status may carry a new subscription link. Failures applying it
                        // do not block the connect.
                        try { applyActiveLink(st) } catch (_: Throwable) {}
                    }
                }
                if (authorized && autoMode()) {
                    // pickAuto may change the selected server before requestStart reads it.
                    // Failures keep the current selection.
                    try { pickAuto() } catch (_: Throwable) {}
                }
            } finally {
                // The flag is cleared before requestStart, so a failure broadcast during the start
                // can call connectFlow again.
                preparing = false
            }
            if (authorized) runOnUiThread { requestStart() }
        }
    }

    // Замер задержки всех серверов: индекс → мс (-1 — нет ответа); результаты кэшируются в pings.
    internal suspend fun measureAll(list: List<String>): Map<Int, Long> {
        // The core environment is set up before delay tests. A failure here is ignored and shows
        // up as -1 results.
        try { CoreNativeManager.initCoreEnv(applicationContext) } catch (_: Throwable) {}
        val url = SettingsManager.getDelayTestUrl()
        val res = ConcurrentHashMap<Int, Long>()
        // Each server gets its own async job, keyed by its list index, so results can finish in
        // any order.
        val jobs = list.mapIndexed { j, g ->
            lifecycleScope.async(Dispatchers.IO) {
                val cfg = CoreConfigManager.getV2rayConfig4Speedtest(this@ScActivity, g)
                // A server whose speed-test config cannot be built is recorded as -1 without being
                // measured.
                res[j] = if (cfg.status) CoreNativeManager.measureOutboundDelay(cfg.content, url) else -1L
            }
        }
        // After 10 s the wait stops. Indices with no result are recorded as -1 in pings but are
        // left out of the returned map.
        withTimeoutOrNull(10_000) { jobs.awaitAll() }
        // pings is cleared and refilled, so servers removed from the list lose their old delays.
        pings.clear()
        list.forEachIndexed { j, g -> pings[g] = res[j] ?: -1L }
        return res
    }

    // Из серверов не дальше max(20 мс, 15%) от лучшего выбирается первый по списку.
    internal suspend fun pickAuto() {
        // Without a subscription, or with fewer than two servers, nothing is measured and the
        // selection stays as it is.
        val group = ourSub()?.guid ?: return
        val list = MmkvManager.decodeServerList(group)
        if (list.size < 2) return
        val res = measureAll(list)
        // A server counts as alive only if its delay is above 0, so -1 and 0 are both treated as
        // no response.
        val alive = list.indices.filter { (res[it] ?: -1L) > 0 }
        if (alive.isEmpty()) return
        val best = alive.minOf { (res[it] ?: -1L) }
        // The margin is integer arithmetic. A best of 200 ms gives 30 and a limit of 230. A best
        // of 80 ms gives 12, raised to 20, for a limit of 100.
        val margin = maxOf(20L, 15L * best / 100)
        // minOrNull picks the lowest index within the limit. For delays [105, 95] the limit is
        // 115, so index 0 wins even though it is slower, which favours list order over small
        // differences.
        alive.filter { (res[it] ?: -1L) <= best + margin }
            .minOrNull()
            ?.let { MmkvManager.setSelectServer(list[it]) }
    }

    /**
     * A server must be selected. The VPN permission is asked for only in VPN mode, and every
     * successful path ends in startCore.
     */
    private fun requestStart() {
        val sel = MmkvManager.getSelectServer()
        // This error only asks the user to update the key. No start is attempted.
        if (sel.isNullOrEmpty()) {
            emit(JSONObject().put("type", "state").put("state", "error").put("error", "Сначала обнови ключ"))
            return
        }
        // Outside VPN mode no system permission is needed, so the core starts right away.
        if (!SettingsManager.isVpnMode()) {
            startCore(); return
        }
        // VpnService.prepare returns null when permission is already granted. Otherwise the
        // returned intent shows the system consent dialog.
        val intent = VpnService.prepare(this)
        if (intent == null) startCore() else vpnPermission.launch(intent)
    }

    /**
     * The launcher is registered as a field initializer, because activity result registration must
     * happen before the activity is started.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) startCore()
            else emit(JSONObject().put("type", "state").put("state", "off")
                .put("error", "Нужно разрешить VPN-подключение"))
        }

    /**
     * The result is ignored. A denied notification permission does not change any flow here.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * "connecting" is emitted again because this can be reached from the permission callback
     * without connectFlow.
     */
    private fun startCore() {
        emit(JSONObject().put("type", "state").put("state", "connecting"))
        // Время работы отсчитывается заново от следующего события запуска.
        prefs.edit().remove("since").apply()
        // Geo files are copied on IO first, and the service is started on the UI thread only after
        // the copy finishes.
        lifecycleScope.launch(Dispatchers.IO) {
            // Геофайлы должны лежать на месте до старта сервиса.
            ensureGeoFiles()
            runOnUiThread { LauncherManager.startService(this@ScActivity) }
        }
    }

    // ── Приложения напрямую / через VPN ──

    private fun launcherApps() = packageManager.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
    )

    /**
     * A package with several launcher activities appears only once. This package's own name is
     * left out of both the bypass list and the removal list.
     */
    private fun launcherPkgs() = launcherApps()
        .mapNotNull { it.activityInfo?.packageName }
        .filter { it != "com.siberiaconnect.vpn" }   // само приложение в списки не попадает
        .toSet()

    // Все установленные приложения, кроме NEED_VPN и убранных пользователем, добавляются в обход VPN.
    private fun syncDirectApps(firstRun: Boolean) {
        // Every error is swallowed, so a failure part-way leaves the settings partly written
        // without affecting startup.
        try {
            if (firstRun) {
                // On first run, per-app mode and bypass mode are switched on, and the app set is
                // cleared so the code below can fill it.
                MmkvManager.encodeSettings("pref_per_app_proxy", true)
                MmkvManager.encodeSettings("pref_bypass_apps", true)
                MmkvManager.encodeSettings(
                    "pref_per_app_proxy_set", LinkedHashSet<String>()
                )
                // Removals from an earlier setup are forgotten, so on first run every eligible app
                // is added.
                prefs.edit().remove("direct_removed").apply()
                // The routing rules follow ru_direct, which is true unless the user turned it off,
                // so a first run normally uses RU_ROUTING.
                SettingsManager.resetRoutingRulesets(if (prefs.getBoolean("ru_direct", true)) RU_ROUTING else BASE_ROUTING)
                // defaults_v6 is set last, so an exception earlier in this block makes the
                // first-run setup run again on the next launch.
                prefs.edit().putBoolean("defaults_v6", true).apply()
            }
            // When per-app mode is off, newly installed apps are not added.
            if (!MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)) return
            val removed = prefs.getStringSet("direct_removed", emptySet()) ?: emptySet()
            val set = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
                ?.toMutableSet() ?: LinkedHashSet()
            val before = set.size
            // Launcher apps are only ever added, never removed. Apps in NEED_VPN, apps the user
            // removed through setDirect, and apps already in the set are skipped.
            launcherPkgs()
                .filter { it !in NEED_VPN && it !in removed && it !in set }
                .forEach { set += it }
            // The set is saved only when it grew or on first run. On first run an empty result
            // must still replace the old set.
            if (set.size != before || firstRun) MmkvManager.encodeSettings("pref_per_app_proxy_set", set)
        } catch (_: Throwable) {}
    }

    /**
     * The app's icon is drawn into a 72×72 bitmap and returned as a PNG data URI that the page can
     * use directly as an image source. PNG is lossless, so the quality argument has no effect.
     */
    private fun iconData(pkg: String): String = try {
        val d = packageManager.getApplicationIcon(pkg)
        val bmp = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); d.setBounds(0, 0, 72, 72); d.draw(c)
        val os = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.PNG, 90, os)
        "data:image/png;base64," + Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    } catch (_: Throwable) { "" }

    // ── Обновление ──────────────────────────────────────────────────────
    private fun updEmit(stage: String, pct: Int = 0, text: String = "") =
        emit(JSONObject().put("type", "update").put("stage", stage).put("pct", pct).put("text", text))

    /**
     * Before API 26 there is no per-app install permission, so installing is always allowed.
     */
    private fun updCanInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    private fun updInstall(f: File) {
        if (!updCanInstall()) {
            // The "perm" event tells the page to wait. onResume retries once the user grants the
            // permission.
            updPending = true; updEmit("perm")
            runOnUiThread {
                try { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"))) } catch (_: Throwable) {}
            }
            return
        }
        // Both the install intent and the events run on the UI thread, because updRun calls this
        // from its download thread.
        runOnUiThread {
            try {
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws and the page sees the error event.
                val uri = FileProvider.getUriForFile(
                    this, "$packageName.scupdate", f)
                // The read grant lets the system installer open the content URI. NEW_TASK is also
                // set on the launch.
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
                updEmit("install")
            } catch (_: Throwable) {
                updEmit("error", text = "Не удалось открыть установщик Android")
            }
        }
    }

    private fun updRun() {
        // A verified APK that is still in the cache is installed again without downloading.
        updFile?.let { if (it.exists()) { updInstall(it); return } }
        if (updBusy) return
        updBusy = true
        // A plain thread does the download. Its events reach the page through emit, which switches
        // to the UI thread.
        Thread {
            var c: HttpURLConnection? = null
            try {
                // Files go into a "upd" folder under the cache directory. The data is written
                // first to dl.part, so a half-finished download never has the final name.
                val dir = File(cacheDir, "upd").apply { mkdirs() }
                val part = File(dir, "dl.part")
                c = URL("https://$PRIMARY_HOST/app/dl/SiberiaConnect.apk")
                    .openConnection() as HttpURLConnection
                // The connect timeout is 15 s and the read timeout is 30 s. Either one ends in the
                // catch block and an error event.
                c.connectTimeout = 15000; c.readTimeout = 30000
                c.setRequestProperty("Cache-Control", "no-cache")
                // Any status other than 200, redirects included, counts as a failure.
                if (c.responseCode != 200) throw Exception("сервер ответил ${c.responseCode}")
                // contentLength is -1 when the server sends no length. No download progress events
                // are sent then, but the download still completes.
                val total = c.contentLength.toLong()
                c.inputStream.use { ins ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(65536); var got = 0L; var step = -1; var n: Int
                        while (ins.read(buf).also { n = it } >= 0) {
                            out.write(buf, 0, n); got += n
                            if (total > 0) {
                                // For example, 5,000,000 of 20,000,000 bytes gives 25.
                                val p = (got * 100 / total).toInt()
                                // Progress is emitted only when the whole percent changes, so
                                // there are at most 101 progress events.
                                if (p != step) { step = p; updEmit("download", pct = p) }
                            }
                        }
                    }
                }
                // Файл должен разбираться как APK этого же приложения.
                val pi = packageManager.getPackageArchiveInfo(part.path, 0)
                // A file that does not parse as an APK gives null, which also fails this check, as
                // does an APK for another package. The partial file is deleted in both cases.
                if (pi?.packageName != packageName) {
                    part.delete(); throw Exception("файл обновления повреждён")
                }
                // The old APK is deleted first, because renameTo can fail when the target file
                // already exists.
                val out = File(dir, "SiberiaConnect.apk").apply { delete() }
                if (!part.renameTo(out)) throw Exception("не удалось сохранить файл")
                // updFile is set only after the check, so a later updRun reuses only a verified
                // file.
                updFile = out
                updInstall(out)
            } catch (e: Exception) {
                // Network errors, rejected files and a failed rename all end up here as a single
                // error event with the exception's message.
                updEmit("error", text = "Не удалось скачать обновление: ${e.message ?: "проверь интернет"}")
            } finally { c?.disconnect(); updBusy = false }
        }.start()
    }

    /**
     * The result is the "apps" event for the page. It is built on IO because it loads labels and
     * draws an icon for every launcher app.
     */
    internal fun appsJson(): JSONObject {
        val pm = packageManager
        // The page sees direct mode as on only when per-app mode and bypass mode are both set, the
        // same test directInfo uses.
        val on = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
            && MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        val sel = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set") ?: LinkedHashSet()
        val seen = HashSet<String>()
        val arr = JSONArray()
        // Сначала выбранные, затем рекомендуемые, затем по имени.
        val triples = launcherApps().mapNotNull {
            val pkg = it.activityInfo?.packageName ?: return@mapNotNull null
            // seen drops duplicate packages from apps with several launcher activities. This app's
            // own package is skipped too.
            if (pkg == "com.siberiaconnect.vpn" || !seen.add(pkg)) return@mapNotNull null
            Triple(pkg, it.loadLabel(pm).toString(), pkg in RU_DIRECT)
        }.sortedWith(compareBy<Triple<String, String, Boolean>> { it.first !in sel }
            .thenBy { !it.third }
            .thenBy { it.second.lowercase() })
        for ((pkg, label, rec) in triples) {
            arr.put(JSONObject()
                .put("pkg", pkg).put("name", label)
                .put("sel", pkg in sel).put("rec", rec).put("vpn", pkg in NEED_VPN)
                .put("icon", iconData(pkg)))
        }
        // "on" tells the page whether the set is in use, and each entry carries its own sel flag.
        return JSONObject().put("type", "apps").put("on", on).put("list", arr)
    }

    // Копирует geo*.dat из assets в каталог ядра, если их там нет или они пусты.
    @Synchronized
    private fun ensureGeoFiles() {
        // Any error is swallowed. The core then starts with whatever geo files are already there.
        try {
            val dir = File(Utils.userAssetPath(this)).apply { mkdirs() }
            // Only files named geo*.dat at the top of the assets are copied. A null listing ends
            // the method.
            val names = assets.list("")?.filter { it.startsWith("geo") && it.endsWith(".dat") } ?: return
            for (n in names) {
                val dst = File(dir, n)
                // Only missing or empty files are copied. A non-empty file is never replaced, even
                // when the bundled asset is newer.
                if (!dst.exists() || dst.length() == 0L) {
                    assets.open(n).use { i -> dst.outputStream().use { o -> i.copyTo(o) } }
                }
            }
        } catch (_: Throwable) { }
    }

    // ── Deep-link siberiaconnect://login|auth?token=… (или c=…) → вход по коду ──
    private fun dlCode(i: Intent?): String? {
        val u = i?.data ?: return null
        if (u.scheme != "siberiaconnect" || (u.host != "login" && u.host != "auth")) return null
        // token is read first, and c is used only when token is absent.
        val code = u.getQueryParameter("token") ?: u.getQueryParameter("c") ?: return null
        // The code must be 8 to 64 characters from letters, digits, "_" and "-". For example,
        // "abc" or a code containing "." gives null.
        return code.takeIf { it.matches(Regex("^[A-Za-z0-9_-]{8,64}$")) }
    }

    /**
     * The code is added as dla when the account can be replaced and as dl otherwise, so the page
     * can tell the two login cases apart.
     */
    private fun dlUrl(i: Intent?): String? {
        val code = dlCode(i) ?: return null
        return (if (account.replaceable) "$PRIMARY_HOME&dla="
        else "$PRIMARY_HOME&dl=") + code
    }

    /**
     * The activity is brought back with a new intent, for example from a deep link, while it is
     * already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new link instead of the launch intent.
        setIntent(intent)
        // Only valid login links reload the page. Other intents change nothing on screen.
        dlUrl(intent)?.let { if (::web.isInitialized) loadHome(it) }
    }

    // ── Мост JS↔нативный ──────────────────────────────────────────────

    inner class Bridge {
        /** Адрес резервного API; пусто — резервный хост не задан. */
        @JavascriptInterface
        fun apiFallback(): String = if (FALLBACK_HOST.isBlank()) "" else "https://$FALLBACK_HOST/app/"

        /** Текст из системного буфера обмена. */
        @JavascriptInterface
        fun pasteText(): String {
            // An empty clip, a missing clip or an error all return "". coerceToText turns non-text
            // items, such as a URI, into text.
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            return try {
                val c = cb.primaryClip?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(this@ScActivity)
                c?.toString().orEmpty()
            } catch (_: Throwable) { "" }
        }

        /** Копирование текста в системный буфер обмена. */
        @JavascriptInterface
        fun copyText(text: String) {
            // The text is set as a plain-text clip. The label is only the clip's description.
            val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cb.setPrimaryClip(ClipData.newPlainText("Siberia Connect", text))
        }

        /**
         * This must match the version in the user-agent marker set in onCreate.
         */
        @JavascriptInterface
        fun version(): String = "1.2.3"
        /**
         * This is the same value sent as x-hwid in the subscription request headers.
         */
        @JavascriptInterface
        fun deviceId(): String = devId()
        @JavascriptInterface
        fun isRunning(): Boolean = running
        /**
         * This is true only when our subscription has at least one stored server, not merely when
         * a URL is saved.
         */
        @JavascriptInterface
        fun hasSub(): Boolean {
            val g = ourSub()?.guid ?: return false
            return MmkvManager.decodeServerList(g).isNotEmpty()
        }
        @JavascriptInterface
        fun subUrl(): String = ourSub()?.subscription?.url ?: ""
        /**
         * The call returns at once. The work runs on IO through setSub(this@ScActivity, url), and
         * any result reaches the page as an event, not as a return value.
         */
        @JavascriptInterface
        fun setSub(url: String) {
            lifecycleScope.launch(Dispatchers.IO) { setSub(this@ScActivity, url) }
        }
        /**
         * connectFlow does its slow work on IO, so calling it from the Bridge thread does not
         * block the page.
         */
        @JavascriptInterface
        fun connect() = connectFlow()
        /**
         * The service is stopped on the UI thread. The "off" state reaches the page later through
         * stateReceiver.
         */
        @JavascriptInterface
        fun disconnect() { runOnUiThread { LauncherManager.stopService(this@ScActivity) } }
        /**
         * Returns a JSON array string. With more than one server, a "auto" entry comes first,
         * followed by each server that has a readable config.
         */
        @JavascriptInterface
        fun servers(): String {
            val g = ourSub()?.guid ?: return "[]"
            val sel = MmkvManager.getSelectServer()
            val list = MmkvManager.decodeServerList(g)
            // Auto mode counts only when more than one server exists, so a single server is always
            // shown as the manual selection.
            val auto = autoMode() && list.size > 1
            val arr = JSONArray()
            if (list.size > 1) {
                // While connected, the auto entry's name includes the selected server's remarks.
                // Otherwise it shows a generic label.
                val activeName = if (running && sel != null) MmkvManager.decodeServerConfig(sel)?.remarks else null
                arr.put(JSONObject().put("guid", "auto").put("auto", true).put("selected", auto)
                    .put("name", if (auto && activeName != null)
                        "⚡ Автовыбор → $activeName" else "⚡ Автовыбор · самый быстрый сервер"))
            }
            for (g2 in list) {
                val c = MmkvManager.decodeServerConfig(g2) ?: continue
                // In auto mode no real server is marked selected. ping is 0 when never measured
                // and -1 when the server did not respond.
                arr.put(JSONObject().put("guid", g2).put("name", c.remarks)
                    .put("selected", !auto && g2 == sel).put("active", running && g2 == sel)
                    .put("ping", pings[g2] ?: 0L))
            }
            return arr.toString()
        }
        @JavascriptInterface
        fun select(guid: String) {
            // Choosing "auto" saves the flag. If connected, it measures again and restarts only
            // when pickAuto changed the selection. If not connected, connectFlow will pick later.
            if (guid == "auto") {
                prefs.edit().putBoolean("auto", true).apply()
                if (running) lifecycleScope.launch(Dispatchers.IO) {
                    val prev = MmkvManager.getSelectServer()
                    try { pickAuto() } catch (_: Throwable) {}
                    // running is checked again because the connection may have stopped during the
                    // measurement.
                    if (running && MmkvManager.getSelectServer() != prev)
                        runOnUiThread { LauncherManager.restartService(this@ScActivity) }
                }
                return
            }
            // A manual choice turns auto mode off first, so the next connectFlow will not replace
            // the chosen server.
            prefs.edit().putBoolean("auto", false).apply()
            runOnUiThread {
                val prev = MmkvManager.getSelectServer()
                MmkvManager.setSelectServer(guid)
                // The restart happens only if the selection actually changed while connected.
                // Picking the current server again does nothing.
                if (running && prev != guid) LauncherManager.restartService(this@ScActivity)
            }
        }
        @JavascriptInterface
        fun autoMode(): Boolean = this@ScActivity.autoMode()
        @JavascriptInterface
        fun pingAll() { // фоновый замер всех серверов
            // A call made while a measurement is running is ignored. The work runs on IO through
            // pingAll(this@ScActivity).
            if (pinging) return
            pinging = true
            lifecycleScope.launch(Dispatchers.IO) { pingAll(this@ScActivity) }
        }
        // «Российские сайты напрямую»: по умолчанию включено.
        @JavascriptInterface
        fun ruDirect(): Boolean = prefs.getBoolean("ru_direct", true)
        @JavascriptInterface
        fun setRuDirect(on: Boolean) {
            // The preference is saved before the IO work starts, so ruDirect() shows the new value
            // right away.
            prefs.edit().putBoolean("ru_direct", on).apply()
            lifecycleScope.launch(Dispatchers.IO) { setRuDirect(this@ScActivity, on) }
        }
        @JavascriptInterface
        fun setAutoMode(on: Boolean) {
            // Turning it off only saves the flag and keeps the current selected server. Turning it
            // on goes through select("auto").
            if (on) select("auto") else prefs.edit().putBoolean("auto", false).apply()
        }
        /**
         * Returns the state of the last known account status, or "" before any status has been
         * loaded.
         */
        @JavascriptInterface
        fun account(): String = this@ScActivity.account.last?.optString("state") ?: ""
        @JavascriptInterface
        fun linkTelegram() {
            lifecycleScope.launch(Dispatchers.IO) { linkTelegram(this@ScActivity) }
        }
        @JavascriptInterface
        fun openExternal(url: String) {
            // This runs on the UI thread, where the activity's openExternal starts the viewer or
            // sends a toast.
            runOnUiThread { this@ScActivity.openExternal(url) }
        }
        // Трафик приложения и время начала текущего подключения.
        @JavascriptInterface
        fun stats(): String {
            // The counters are for this app's UID, so traffic through the running core is counted
            // under this UID.
            val uid = android.os.Process.myUid()
            // TrafficStats returns -1 when unsupported, and the value is clamped to 0.
            val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
            val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
            // since is 0 whenever no start event has been recorded since the last stop.
            return JSONObject().put("rx", rx).put("tx", tx)
                .put("since", prefs.getLong("since", 0L))
                .put("now", System.currentTimeMillis()).toString()
        }
        @JavascriptInterface
        fun directInfo(): String {
            val on = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
                && MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
            val set = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")
            // count is the size of the stored set even when direct mode is off.
            return JSONObject().put("on", on).put("count", set?.size ?: 0).toString()
        }
        @JavascriptInterface
        fun loadApps() {                 // событие "apps" {on,list:[{pkg,name,sel,rec,vpn,icon}]}
            // loadApps(this@ScActivity) runs on IO, and the list reaches the page as an "apps"
            // event, not as a return value.
            lifecycleScope.launch(Dispatchers.IO) { loadApps(this@ScActivity) }
        }
        // Список приложений напрямую из JSON-массива пакетов; не выбранные запоминаются как убранные вручную.
        @JavascriptInterface
        fun setDirect(on: Boolean, pkgsJson: String) {
            // Invalid JSON counts as an empty list, which marks every launcher app as removed.
            val arr = try { JSONArray(pkgsJson) } catch (_: Throwable) { JSONArray() }
            val set = LinkedHashSet<String>()
            // Blank or non-string entries are dropped, and a package given twice is stored once.
            for (i in 0 until arr.length()) arr.optString(i).takeIf(String::isNotBlank)?.let(set::add)
            // Every launcher app not in the new set is recorded as removed by hand, so
            // syncDirectApps will not add it back.
            val stale = launcherPkgs().filterNot(set::contains).toSet()
            prefs.edit().putStringSet("direct_removed", stale).apply()
            MmkvManager.encodeSettings("pref_per_app_proxy", on)
            // Bypass mode is always turned on here, so the set always means apps that skip the
            // VPN.
            MmkvManager.encodeSettings("pref_bypass_apps", true)
            MmkvManager.encodeSettings("pref_per_app_proxy_set", set)
            // A running core is restarted so the new app list takes effect straight away.
            if (running) runOnUiThread { LauncherManager.restartService(this@ScActivity) }
        }

        /**
         * Reads the start-on-boot flag through MmkvManager.
         */
        @JavascriptInterface
        fun autoStart(): Boolean = MmkvManager.decodeStartOnBoot()
        @JavascriptInterface
        fun setAutoStart(on: Boolean) { MmkvManager.encodeStartOnBoot(on) }
        /**
         * Opens the system VPN settings on the UI thread. If no screen can handle that, the page
         * gets a toast instead.
         */
        @JavascriptInterface
        fun vpnSettings() {
            runOnUiThread {
                try { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) }
                catch (_: Throwable) { emit(JSONObject().put("type", "toast")
                    .put("text", "Открой Настройки → VPN вручную")) }
            }
        }
        /**
         * Returns at once. updRun either reuses a verified file or starts its own download thread,
         * and progress reaches the page as "update" events.
         */
        @JavascriptInterface
        fun installUpdate() { updRun() }

        // Расширенные настройки v2rayNG.
        @JavascriptInterface
        fun advanced() { runOnUiThread {
            // Opens the full settings screen. Changes made there go directly to the MmkvManager
            // settings this class reads.
            startActivity(Intent(this@ScActivity, SettingsActivity::class.java)) } }
    }
}
