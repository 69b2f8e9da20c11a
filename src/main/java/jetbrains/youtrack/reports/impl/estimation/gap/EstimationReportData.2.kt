package jetbrains.youtrack.reports.impl.estimation.gap

/**
 * "int" and "float" both keep the raw string; other types throw.
 */
internal fun String.toValue(valueType: String): ValuePresentation = when (valueType) {
    "Period" -> PeriodValuePresentation(this)
    "int" -> NumberValuePresentation(this)
    "float" -> NumberValuePresentation(this)
    else -> throw IllegalStateException("unknown field type $valueType")
}
