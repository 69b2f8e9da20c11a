// Stand-in for the host's permissions (jetbrains.youtrack.core.security); the host data grants them by group.
package jetbrains.youtrack.core.security

enum class Permission { READ_ISSUE, ADMIN_UPDATE_APP, CREATE_WATCH_FOLDER }

enum class Operation { READ, UPDATE }
