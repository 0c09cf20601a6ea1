/*
 * Checks translation: tr maps a Spanish key to its English text only when English is set, and
 * formats its arguments in the current locale. It also checks how the language is picked from a
 * choice or the device code. Two checks scan the EN catalogue and the app's sources: every entry
 * must keep its key's format arguments, and every literal passed to tr or trLater must be a key.
 */
package com.zalralio.track

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Spanish key → English text, format arguments, language choice, and the catalogue's consistency. */
class I18nTest {
    /**
     * L is global; both language tests change it.
     */
    @After fun english() = L.set(L.EN)

    @Test fun trTranslatesOnlyInEnglishAndFormatsInTheLanguage() {
        L.set(L.EN)
        assertEquals("Maps", tr("Mapas"))
        assertEquals("Texto sin traducción", tr("Texto sin traducción"))
        // A key with no entry passes through unchanged; arguments are formatted beforehand with
        // L.locale, so 1.5 becomes "1.5" in English and "1,5" in Spanish.
        assertEquals("1.5 km · 3 boxes · x", tr("%s · %s viñetas · %s", "%.1f".format(L.locale, 1.5) + " km", 3, "x"))
        assertEquals("Zoom in", Action.ZOOM_IN.label)
        assertEquals("Automatic: the phone's language", L.choiceName(L.AUTO))
        L.set(L.ES)
        assertEquals("Mapas", tr("Mapas"))
        assertEquals("1,5 km · 3 viñetas · x", tr("%s · %s viñetas · %s", "%.1f".format(L.locale, 1.5) + " km", 3, "x"))
        // trLater only marks: the label follows the language at each read.
        assertEquals("Zoom más (acercar)", Action.ZOOM_IN.label)
        assertEquals("Español", L.choiceName(L.ES))
    }

    @Test fun languagePickedFromChoiceOrDevice() {
        // pick returns true for English: an explicit ES or EN choice wins over the device code.
        assertFalse(L.pick(L.ES, "en")); assertTrue(L.pick(L.EN, "es"))
        // Auto, null or unknown: the device's first two letters; es, ca, gl, eu give Spanish.
        assertFalse(L.pick(L.AUTO, "CA")); assertFalse(L.pick(null, "gl")); assertFalse(L.pick("xx", "eu"))
        // Any other device language gives English.
        assertTrue(L.pick(null, "de")); assertTrue(L.pick(L.AUTO, "pt"))
        L.set(L.AUTO, "de"); assertEquals("en", L.code)
        L.set(L.AUTO, "es"); assertEquals("es", L.code)
    }

    /**
     * Matches a format specifier, with an optional explicit index such as 2$ in group 1 and the
     * conversion letter in group 2.
     */
    private val spec = Regex("""%(\d+\$)?[-#+ 0,(]*\d*(?:\.\d+)?([a-zA-Z%])""")
    private fun args(s: String): Map<Int, Char> {
        var ord = 0
        // Maps each argument position to its conversion, skipping %% and %n. An explicit index is
        // used as given; otherwise specifiers are numbered 1, 2, … in order.
        return spec.findAll(s).filter { it.groupValues[2] !in setOf("%", "n") }.associate {
            (it.groupValues[1].dropLast(1).toIntOrNull() ?: ++ord) to it.groupValues[2][0]
        }
    }

    @Test fun everyTranslationTakesTheSameArguments() {
        // Lists every catalogue pair whose English takes different positions or conversions than
        // its Spanish key.
        val bad = EN.filter { (es, en) -> args(es) != args(en) }
        assertEquals(emptyMap<String, String>(), bad)
    }

    @Test fun everyLiteralTextInTheCodeIsTranslated() {
        // Finds tr("…") and trLater("…") whose first argument is a plain literal; literals with an
        // unescaped $ template are not matched.
        val lit = Regex("""\b(?:tr|trLater)\(\s*"((?:[^"\\$]|\\.)*)"\s*[,)]""")
        fun unesc(s: String) = Regex("""\\(u[0-9a-fA-F]{4}|.)""").replace(s) {
            val c = it.groupValues[1]
            when { c.length == 5 -> c.substring(1).toInt(16).toChar().toString(); c == "n" -> "\n"; c == "t" -> "\t"; else -> c }
        }
        // The path is relative to the working directory, so the check must run from the module
        // root.
        val missing = File("src/main/java/com/zalralio/track").listFiles()!!
            .filter { it.name.endsWith(".kt") && it.name != "I18n.kt" }   // I18n.kt: only examples in its KDoc
            .flatMap { f -> lit.findAll(f.readText()).map { unesc(it.groupValues[1]) }.filter { it !in EN }.map { "${f.name}: $it" } }
        assertEquals(emptyList<String>(), missing)
    }
}
