/*
 * Keeps the running Application in a static lateinit field, so storage helpers can open
 * preferences without a Context.
 */
package com.belvetec.ang

import android.app.Application

/** Приложение: даёт менеджерам контекст для хранилища. */
class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }
}
