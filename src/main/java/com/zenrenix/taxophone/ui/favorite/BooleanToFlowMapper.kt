/*
 * Ignores the boolean and returns order addresses from ClientManager's singleton.
 */
package com.zenrenix.taxophone.ui.favorite

import client.ClientManager

internal object BooleanToFlowMapper {
    fun mapToFlow(booleanValue: Boolean) = ClientManager.getInstance().getOrderAddresses()
}
