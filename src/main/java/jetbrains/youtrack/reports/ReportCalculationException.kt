/*
 * Checked exception for failures while calculating a report; every constructor forwards to
 * Exception, and wikifyExceptionMessage returns false unless a subclass overrides it.
 */
package jetbrains.youtrack.reports

open class ReportCalculationException : Exception {
    constructor() : super()

    constructor(msg: String) : super(msg)

    constructor(msg: String, cause: Throwable) : super(msg, cause)

    constructor(msg: Throwable) : super(msg)

    constructor(msg: String, cause: Throwable, enableSuppression: Boolean, writableStackTrace: Boolean) : super(msg, cause, enableSuppression, writableStackTrace)

    open fun wikifyExceptionMessage(): Boolean = false
}
