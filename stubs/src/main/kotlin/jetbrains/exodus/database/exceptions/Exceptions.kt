// Stand-in for the host store's validation exceptions (jetbrains.exodus.database.exceptions).
package jetbrains.exodus.database.exceptions

open class DataIntegrityViolationException(message: String) : RuntimeException(message)

class ConstraintsValidationException(message: String) : DataIntegrityViolationException(message) {
    /**
     * This stub wraps one cause and takes its message, while the Xodus DNQ class holds a set of
     * causes.
     */
    constructor(cause: UserConstraintValidationException) : this(cause.message ?: "") { initCause(cause) }
}

class UserConstraintValidationException(message: String, val entity: Any? = null) : DataIntegrityViolationException(message)
