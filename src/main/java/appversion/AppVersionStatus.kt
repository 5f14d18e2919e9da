package appversion

/** Whether the installed app version may still sign in. */
enum class AppVersionStatus { SUPPORTED, APP_TOO_OLD }
