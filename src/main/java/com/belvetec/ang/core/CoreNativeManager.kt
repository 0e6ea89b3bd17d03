/*
 * Forwards core lifecycle and delay measurement calls to the ProxyCore library and adds no state
 * of its own.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.util.Utils
import proxycore.ProxyCore

/** Обёртка над библиотекой ядра. */
object CoreNativeManager {
    /**
     * Points the core at the assets directory under filesDir, where its geo data files are kept.
     */
    fun initCoreEnv(context: Context) {
        ProxyCore.initEnv(Utils.userAssetPath(context))
    }

    /** Задержка через исходящий proxy конфигурации, мс; -1 — нет ответа. */
    fun measureOutboundDelay(config: String, url: String): Long = ProxyCore.measureDelay(config, url)

    /** Запуск ядра; null — запущено, иначе причина отказа. */
    fun startCore(config: String): String? = ProxyCore.start(config)

    fun stopCore() = ProxyCore.stop()

    fun isRunning(): Boolean = ProxyCore.isRunning
}
