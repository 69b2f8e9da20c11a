// Stand-in for the host's placeholder user that takes over what a deleted user owned (jetbrains.charisma.persistent):
// the user with the login "deleted_user", made on first use.
package jetbrains.charisma.persistent

import jetbrains.youtrack.persistent.XdUser

val xdDeletedUser: XdUser
    get() = XdUser.findByLogin("deleted_user") ?: XdUser.new { login = "deleted_user"; fullName = "Deleted User" }
