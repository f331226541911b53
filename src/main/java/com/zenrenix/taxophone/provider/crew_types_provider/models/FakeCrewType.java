package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

/**
 * Stands in for a crew group while none is chosen or known: no id of the server's (-1), normal kind.
 */
@Keep
public class FakeCrewType extends CrewType {

    public FakeCrewType() {
        setCrewTypeId(-1);
        setCrewGroupProperties(CrewGroupProperties.NORMAL);
        setFake(true);
    }

}
