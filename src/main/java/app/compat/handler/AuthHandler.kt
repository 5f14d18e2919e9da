package app.compat.handler

/**
 * The handler that [app.compat.base.ThrowableCompatBase.createAuthHandler] gives on any API level.
 */
open class AuthHandler
