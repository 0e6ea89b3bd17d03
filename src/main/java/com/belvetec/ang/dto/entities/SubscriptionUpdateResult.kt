/*
 * Number of server links parsed; zero also covers a failed download.
 */
package com.belvetec.ang.dto.entities

data class SubscriptionUpdateResult(val successCount: Int)
