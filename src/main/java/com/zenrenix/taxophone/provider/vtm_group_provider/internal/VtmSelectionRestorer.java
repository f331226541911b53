/*
 * Marks, in a group just received from the server, the company whose key matches the stored
 * "LastProgramKey", and within it the city whose name matches the stored "selectedCity". Nothing
 * is unselected; the code only sets flags on matches.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import preferences.PreferenceStore;

abstract public class VtmSelectionRestorer {
    public static void restoreSelection(@Nullable VtmGroupInfo serverVtmGroupInfo) {
        if (serverVtmGroupInfo == null || serverVtmGroupInfo.getVtmList() == null) {
            return;
        }

        String vtmKeyForSelectInList = PreferenceStore.getString("LastProgramKey");
        //Проверяем, что пользователь не выбирал предыдущую компанию и все равно есть только одна => выбираем её
        if (vtmKeyForSelectInList.isEmpty() && serverVtmGroupInfo.getVtmList() != null && serverVtmGroupInfo.getVtmList().size() == 1) {
            VtmInfo vtmInfo = serverVtmGroupInfo.getVtmList().get(0);
            String key = "";
            if (vtmInfo != null) {
                key = vtmInfo.getKey();
            }

            // The stored key and the value matched by the loop below both change.
            PreferenceStore.setString("LastProgramKey", key);
            vtmKeyForSelectInList = key;
        }
        // Stops at the first company with a matching key; if its city list is null, the company
        // stays selected and no city is chosen.
        for (VtmInfo vtmInfo : serverVtmGroupInfo.getVtmList()) {
            if (vtmInfo.getKey().equals(vtmKeyForSelectInList)) {
                vtmInfo.setSelected(true);

                if (vtmInfo.getCities() == null) {
                    break;
                }
                String savedCityName = PreferenceStore.getString("selectedCity");
                //TODO сравнивать по id
                for (CityInfo cityInfo : vtmInfo.getCities()) {
                    if (cityInfo.getName() == null) {
                        continue;
                    }

                    // Names are compared, so with two cities of the same name only the first in
                    // the list is marked.
                    if (cityInfo.getName().equals(savedCityName)) {
                        cityInfo.setSelected(true);
                        break;
                    }
                }
                break;
            }
        }
    }
}
