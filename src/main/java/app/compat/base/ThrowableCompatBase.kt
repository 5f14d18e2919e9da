/*
 * Looks up Throwable.addSuppressed once, in the companion, and calls it when found; otherwise
 * addSuppressed does nothing. Subclasses may override either method.
 */
package app.compat.base

import app.compat.handler.AuthHandler

/**
 * Base implementation: reaches [Throwable.addSuppressed] by reflection, so it is a no-op where the
 * runtime has no such method, and creates the plain [AuthHandler].
 */
open class ThrowableCompatBase {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createAuthHandler(): AuthHandler = AuthHandler()

    private companion object {
        // Null when the runtime's Throwable has no public single-argument addSuppressed.
        val addSuppressedMethod = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
    }
}
