/*
 * Small platform helpers: the flag for receivers private to the app, and the core's asset
 * directory under filesDir.
 */
package com.belvetec.ang.util

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File

object Utils {
    /** Флаги ContextCompat.registerReceiver: широковещательные сообщения только внутри приложения. */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** Каталог ресурсов ядра (geo*.dat). */
    fun userAssetPath(context: Context): String = File(context.filesDir, "assets").absolutePath
}
