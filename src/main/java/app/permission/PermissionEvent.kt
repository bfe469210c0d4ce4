package app.permission

/**
 * A permission that has to be asked for (again).
 */
data class PermissionEvent(val permission: String)
