/*
 * Thin static facade over VtmGroupRepository that reads and writes a VtmGroupInfo per key and
 * ignores writes that have no usable key.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

import storage.VtmGroupRepository;

abstract public class VtmGroupStorage {
    @Nullable
    @WorkerThread
    public static VtmGroupInfo readVtmGroupInfo(String key) {
        return VtmGroupRepository.getInstance().getVtmGroupInfo(key);
    }

    public static void writeVtmGroupInfo(@Nullable VtmGroupInfo vtmGroupInfo, String key) {
        // Null or empty keys are dropped here, while a null group with a valid key is still passed
        // on to the repository.
        if (key == null || key.isEmpty()) {
            return;
        }

        VtmGroupRepository.getInstance().saveVtmGroupInfo(vtmGroupInfo, key);
    }
}
