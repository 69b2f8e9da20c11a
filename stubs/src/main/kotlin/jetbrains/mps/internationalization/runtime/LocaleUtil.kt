// Stand-in for the host's locale helper (jetbrains.mps.internationalization.runtime).
package jetbrains.mps.internationalization.runtime

import java.util.Locale

object LocaleUtil {
    val DEFAULT_LOCALE: Locale = Locale.ENGLISH
}
