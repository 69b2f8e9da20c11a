// Stand-in for the host's float field type (jetbrains.charisma.customfields.simple.floatType): its number formatter.
package jetbrains.charisma.customfields.simple.floatType

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class FloatFieldType {
    companion object {
        val formatter = Formatter
    }

    /** At most three fraction digits, a point for the decimal mark. */
    object Formatter {
        fun format(value: Float): String? = DecimalFormat("0.###", DecimalFormatSymbols(Locale.ENGLISH)).format(value)
    }
}
