package com.belvetec.ang.ui.sc

import com.belvetec.ang.core.LauncherManager

// select: pick a server automatically and restart the service.
internal suspend fun select(activity: ScActivity) {
    runCatching { activity.pickAuto() }
    // The restart happens even when pickAuto throws.
    activity.runOnUiThread { LauncherManager.restartService(activity) }
}
