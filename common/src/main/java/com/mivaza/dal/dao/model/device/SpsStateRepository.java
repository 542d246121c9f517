package com.mivaza.dal.dao.model.device;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepository;
import com.mivaza.foundations.messaging.FotaStatus;

import java.util.List;

public interface SpsStateRepository extends BaseRepository<SpsState> {

    /**
     * States filtered by whichever of the two values is present.
     */
    List<SpsState> listSpsState(Optional<FotaStatus> fotaStatus, Optional<String> serialNumber);

    SpsState getSpsStateBySerialNumber(String serialNumber);

    /**
     * Increments the IV counter of the given state row in the database and returns the new value.
     */
    int atomicIncrementUnitIV(long spsStateId);
}
