package com.mivaza.dal.dao.model.fota;

import com.mivaza.dal.common.BaseRepository;

public interface UnManagedUnitsRepository extends BaseRepository<UnManagedUnit> {

    UnManagedUnit getBySerial(String serialNumber);

    /**
     * Increments the IV counter of the unit with that serial in the database and returns the new
     * value.
     */
    int atomicIncrementIV(String serialNumber);
}
