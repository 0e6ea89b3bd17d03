/*
 * Builds a small settings screen in code, with a VPN-mode switch and a delay-URL field. The switch
 * writes to storage as soon as it changes, while the URL is saved trimmed in onPause. A blank
 * entry then reads back as the default URL.
 */
package com.belvetec.ang.ui.settings

import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager

/** Расширенные настройки, которых нет в веб-интерфейсе: режим VPN и URL проверки задержки. */
class SettingsActivity : ComponentActivity() {
    private lateinit var delayUrl: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Расширенные настройки"
        // 16 dp converted to pixels, for example 32 at density 2.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val vpnMode = Switch(this).apply {
            text = "Режим VPN (выключено — только локальный прокси)"
            isChecked = SettingsManager.isVpnMode()
            setOnCheckedChangeListener { _, on -> MmkvManager.encodeSettings(SettingsManager.PREF_VPN_MODE, on) }
        }
        delayUrl = EditText(this).apply {
            setSingleLine()
            setText(SettingsManager.getDelayTestUrl())
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(vpnMode)
            addView(TextView(this@SettingsActivity).apply { text = "URL проверки задержки" })
            addView(delayUrl)
        })
    }

    override fun onPause() {
        super.onPause()
        // This runs on every pause, so leaving the screen in any way stores the edit.
        MmkvManager.encodeSettings(SettingsManager.PREF_DELAY_TEST_URL, delayUrl.text.toString().trim())
    }
}
