/*
 * Built config text; status is false only when the server profile was not found.
 */
package com.belvetec.ang.dto.entities

data class ConfigResult(val status: Boolean, val content: String = "")
