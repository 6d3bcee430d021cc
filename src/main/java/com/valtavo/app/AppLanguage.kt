/*
 * Picks English or Russian for the app's UI and applies that choice to Android resources. A saved
 * choice from SecureStorage, filtered through normalize, always wins. Without one, effectiveCode
 * falls back to the device's first locale, and wrap returns the context unchanged. wrap builds a
 * new localized context, while applyRuntimeLocale changes the resources of an existing context in
 * place.
 */
package com.valtavo.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object AppLanguage {
    const val ENGLISH = "en"
    const val RUSSIAN = "ru"

    /**
     * Matching ignores case, and any code other than en or ru, including null, gives null.
     */
    fun normalize(code: String?): String? = when (code?.lowercase()) {
        ENGLISH -> ENGLISH
        RUSSIAN -> RUSSIAN
        else -> null
    }

    fun effectiveCode(context: Context): String {
        normalize(SecureStorage.loadLanguage(context))?.let { return it }
        val deviceLanguage = context.resources.configuration.locales.get(0)?.language
            ?: Locale.getDefault().language
        // Any device language other than Russian resolves to English.
        return if (deviceLanguage.equals(RUSSIAN, ignoreCase = true)) RUSSIAN else ENGLISH
    }

    fun wrap(base: Context): Context {
        val code = normalize(SecureStorage.loadLanguage(base)) ?: return base
        return createLocalizedContext(base, code)
    }

    fun applyRuntimeLocale(context: Context, code: String) {
        val normalized = normalize(code) ?: return
        updateResources(context, normalized)
        // The application context is updated as well only when it is a different object, so the
        // same resources are not updated twice.
        context.applicationContext.takeIf { it !== context }?.let { updateResources(it, normalized) }
    }

    private fun createLocalizedContext(base: Context, code: String): Context {
        val locale = Locale(code)
        Locale.setDefault(locale)
        val configuration = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return base.createConfigurationContext(configuration)
    }

    private fun updateResources(context: Context, code: String) {
        val locale = Locale(code)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = Configuration(resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
