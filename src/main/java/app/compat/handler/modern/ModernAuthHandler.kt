package app.compat.handler.modern

import app.compat.handler.AuthHandler

/**
 * The handler for API 34 and above.
 */
class ModernAuthHandler : AuthHandler()
