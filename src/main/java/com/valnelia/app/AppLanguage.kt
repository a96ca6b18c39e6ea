/*
 * Keeps the app's UI language as process-wide state, stores the user's pick in shared preferences,
 * and translates English source strings through a JSON table read from assets. initialize must run
 * before selection, save, name or wrap, because they all read the lateinit context. initialize and
 * save turn "system" into a supported code, then load reads i18n/<code>.json, or uses an empty
 * table for English. t looks up exact and trimmed keys first, then rebuilds known compound phrases
 * by translating their parts recursively, and count formats numbers compactly for the same locale.
 */
package com.valnelia.app

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.text.CompactDecimalFormat
import android.os.LocaleList
import org.json.JSONObject
import java.util.Locale

object AppLanguage {
  /**
   * code is the tag that selections and assets are keyed by; name is shown in its own language.
   */
  data class Choice(val code: String, val name: String)

  private lateinit var app: Context
  /**
   * After initialize or save this names an entry in choices, since save rejects other values and
   * systemCode falls back to "en".
   */
  var code = "en"
    private set
  /**
   * Keys are the English source strings and values their translations; the table is empty while
   * English is active.
   */
  private var strings = JSONObject()

  val choices = listOf(
    Choice("en", "English"),
    Choice("es", "Español"), Choice("pt", "Português"), Choice("id", "Bahasa Indonesia"),
    Choice("ms", "Bahasa Melayu"), Choice("vi", "Tiếng Việt"), Choice("th", "ไทย"),
    Choice("ko", "한국어"), Choice("ja", "日本語")
  )
  /**
   * Reads the "selection" key first, then the "code" key, and defaults to "system" when neither is
   * stored.
   */
  val selection get() = app.getSharedPreferences("app-language", Context.MODE_PRIVATE)
    .getString("selection", null) ?: app.getSharedPreferences("app-language", Context.MODE_PRIVATE)
    .getString("code", null) ?: "system"
  fun supports(value: String) = choices.any { it.code == value }
  /**
   * Falls back to "en" when the device language is not one of `choices`, so `code` always names an
   * entry in `choices`. The code is read from the language tag, where Indonesian is "id"; the
   * locale's language gives its legacy code "in".
   */
  fun systemCode() = Resources.getSystem().configuration.locales[0].toLanguageTag().substringBefore('-')
    .takeIf { supports(it) } ?: "en"

  fun initialize(context: Context) {
    app = context.applicationContext
    code = if (selection == "system") systemCode() else selection
    load()
  }

  /**
   * True only while following the device and the device language now resolves to a code other than
   * the active one.
   */
  fun systemChanged() = selection == "system" && systemCode() != code

  private fun load() {
    // English needs no table because the source strings are already English; if the asset file is
    // absent, open throws.
    strings = if (code == "en") JSONObject() else JSONObject(
      app.assets.open("i18n/$code.json").bufferedReader().use { it.readText() }
    )
  }

  fun save(value: String) {
    // Any other value throws IllegalArgumentException before anything is stored or changed.
    require(value == "system" || supports(value))
    code = if (value == "system") systemCode() else value
    // Both the raw choice and the resolved code are stored, so "system" survives as the choice;
    // apply writes in the background.
    app.getSharedPreferences("app-language", Context.MODE_PRIVATE).edit()
      .putString("selection", value).putString("code", code).apply()
    load()
  }

  fun name(): String = if (selection == "system") {
    // For example, following a Korean device gives the translated "Follow device language" + " ·
    // 한국어".
    t("Follow device language") + " · " + choices.first { it.code == code }.name
  } else choices.first { it.code == code }.name

  fun wrap(context: Context): Context {
    // Starts from a copy of the context's configuration, so only locale and layout direction
    // change.
    val configuration = Configuration(context.resources.configuration)
    configuration.setLocales(LocaleList(Locale.forLanguageTag(code)))
    configuration.setLayoutDirection(Locale.forLanguageTag(code))
    return context.createConfigurationContext(configuration)
  }

  fun t(value: String): String {
    if (code == "en" || value.isBlank()) return value
    if (strings.has(value)) return strings.getString(value)
    val trimmed = value.trim()
    // Keeps the original padding, so "  Save " becomes the translation of "Save" with the same
    // surrounding spaces.
    if (strings.has(trimmed)) return value.replace(trimmed, strings.getString(trimmed))
    // A leading marker is kept as is and only the text after it is translated.
    listOf("⌕ ", "○ ", "✓ ", "● ", "◇  ", "f      ", "G      ", "•••  ", "…  ", "♥  ", "⚔  ", "★  ", "# ")
      .find { value.startsWith(it) }
      ?.let { return it + t(value.removePrefix(it)) }
    if (value.startsWith("Close ")) return t("Close")
    if (value == "Copy visitor ID") return "${t("Copy")} ${t("Visitor ID")}"
    if (value == "1080p quality") return "1080p ${t("Quality")}"
    if (value.contains(". This preview does not open a social account.")) {
      return "${t(value.substringBefore(". This preview"))}\n" +
        t("This feature is currently unavailable.")
    }
    if (value.endsWith(" ›")) return t(value.removeSuffix(" ›")) + " ›"
    if (value.startsWith("Pick ") && value.endsWith(" more")) {
      // For example "Pick 3 more" becomes t("Select") + " 3"; with no digits only a trailing space
      // follows.
      return "${t("Select")} ${Regex("\\d+").find(value)?.value.orEmpty()}"
    }
    if (value.contains("Step ")) return value.replace("Step", t("Step"))
      .replace(" of ", " ${t("of")} ")
    if (value.startsWith("Welcome to ")) return "${t("Welcome")} · Example Studio"
    if (value.startsWith("100000+") || value.startsWith("1080p\n") || value == "Daily\nrewards") {
      return value.replace("Dramas", t("Stories"))
        .replace("quality", t("Quality"))
        .replace("Daily\nrewards", t("Daily rewards"))
    }
    if (value.startsWith("This is a UI preview.") ||
      value.startsWith("This interface preview") ||
      value.startsWith("This interface demonstration") ||
      value.startsWith("The invitation interface") ||
      value.startsWith("Reward offer presentation") ||
      value.startsWith("Profile appearance saved")) {
      return t("This feature is currently unavailable.")
    }
    listOf(
      "Content connection failed" to "Connection failed. Tap to retry.",
      "Unable to load content" to "Connection failed. Tap to retry.",
      "Episode unavailable" to "This episode is unavailable. Tap to retry.",
      "Playback failed" to "Playback failed. Tap to retry.",
      "Search failed" to "Search failed. Tap to retry."
    ).find { value.startsWith(it.first) }?.let {
      // Carries over a parenthesised, possibly negative number, so "Playback failed (-12)" becomes
      // t("Playback failed. Tap to retry.") + "(-12)".
      return t(it.second) + (Regex("\\(-?\\d+\\)").find(value)?.value.orEmpty())
    }
    if (value.startsWith("Balance:") || value.startsWith("This episode:") ||
      value.startsWith("Used ") || value.startsWith("TOP UP ") || value.startsWith("♨ Check-In Streak:") ||
      Regex("[+0-9].* (Bonus|Coins|Series|OFF).*", RegexOption.DOT_MATCHES_ALL).matches(value)) {
      var result = value
      // Each term is translated in list order; the lookarounds require no letter on either side,
      // so "or" is not replaced inside "for" and "Coin" not inside "Coins". For example "Balance:
      // 120 Coins" becomes t("Balance") + ": 120 " + t("Coins").
      listOf("Check-In Streak", "This episode", "Balance", "TOP UP", "Coins", "Coin", "Bonus", "Used", "Series", "OFF", "Day", "or")
        .forEach { term ->
          result = Regex("(?<![A-Za-z])${Regex.escape(term)}(?![A-Za-z])").replace(result, t(term))
        }
      return result
    }
    // Text that matches no rule is shown in English.
    return value
  }

  fun count(value: Long?): String {
    // Null gives a dash, and negative counts are clamped to 0; for example 1500 in English formats
    // as "1.5K".
    if (value == null) return "—"
    return CompactDecimalFormat.getInstance(Locale.forLanguageTag(code), CompactDecimalFormat.CompactStyle.SHORT)
      .format(value.coerceAtLeast(0))
  }
}
