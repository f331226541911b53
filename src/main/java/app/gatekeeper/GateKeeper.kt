/*
 * A named boolean flag value, grouped per app id by GateKeeperRegistry.
 */
package app.gatekeeper

data class GateKeeper(val name: String, val value: Boolean)
