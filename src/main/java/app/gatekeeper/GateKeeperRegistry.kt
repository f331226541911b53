/*
 * Stores gate keepers per app id in concurrent maps, and each set call replaces an id's whole set.
 * Reads return a fresh list copy in map order, or null for an unknown id. A later duplicate name
 * in the input overwrites an earlier one.
 */
package app.gatekeeper

import java.util.concurrent.ConcurrentHashMap

class GateKeeperRegistry {

    private val gateKeepersByAppId = ConcurrentHashMap<String, ConcurrentHashMap<String, GateKeeper>>()

    fun getGateKeepers(appId: String): List<GateKeeper>? {
        val registryEntry = gateKeepersByAppId[appId] ?: return null
        return ArrayList<GateKeeper>(registryEntry.size).apply {
            registryEntry.entries.forEach {
                add(it.value)
            }
        }
    }

    fun setGateKeepers(appId: String, gateKeeperList: List<GateKeeper>) {
        val registryEntry = ConcurrentHashMap<String, GateKeeper>().apply {
            gateKeeperList.forEach {
                put(it.name, it)
            }
        }
        gateKeepersByAppId[appId] = registryEntry
    }
}
