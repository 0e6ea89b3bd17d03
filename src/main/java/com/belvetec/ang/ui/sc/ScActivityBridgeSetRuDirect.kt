/*
 * Replaces the routing rulesets with one of two JSON lists. Both lists share four base rules:
 * bittorrent goes direct, UDP on port 443 is blocked, and private IPs and domains go direct. The
 * enabled list adds a large domain rule and a geoip:ru rule, both sent to the direct outbound.
 */
package com.belvetec.ang.ui.sc

import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.SettingsManager

// setRuDirect: toggle direct routing of Russian sites and addresses; restarts the service if it is running.
internal fun setRuDirect(activity: ScActivity, on: Boolean) {
    // Any failure while building or resetting the rulesets is swallowed, so the caller gets no
    // error and the running check below still happens.
    runCatching {
        // Base rules come first in both lists, so turning the option off keeps the same four rules
        // and drops only the two direct rules at the end.
        SettingsManager.resetRoutingRulesets(
            if (on) """
[
 {"remarks":"Bypass bittorrent","outboundTag":"direct","protocol":["bittorrent"]},
 {"remarks":"Block udp443","outboundTag":"block","port":"443","network":"udp"},
 {"remarks":"Direct LAN IP","outboundTag":"direct","ip":["geoip:private"]},
 {"remarks":"Direct LAN domains","outboundTag":"direct","domain":["geosite:private"]},
 {"remarks":"Acme Tunnel: российские сайты напрямую","outboundTag":"direct","domain":[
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
 {"remarks":"Acme Tunnel: российские адреса напрямую","outboundTag":"direct","ip":["geoip:ru"]}
]""".trimIndent()
            else """
[
 {"remarks":"Bypass bittorrent","outboundTag":"direct","protocol":["bittorrent"]},
 {"remarks":"Block udp443","outboundTag":"block","port":"443","network":"udp"},
 {"remarks":"Direct LAN IP","outboundTag":"direct","ip":["geoip:private"]},
 {"remarks":"Direct LAN domains","outboundTag":"direct","domain":["geosite:private"]}
]""".trimIndent(),
        )
    }
    // The restart is posted to the UI thread only while the service is running. Otherwise only the
    // rulesets change here.
    if (activity.running) {
        activity.runOnUiThread { LauncherManager.restartService(activity) }
    }
}
