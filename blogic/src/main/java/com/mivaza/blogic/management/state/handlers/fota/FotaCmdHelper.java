/*
 * Hands out the next IV for a unit serial from one of two counters. For a serial of a managed
 * unit, it increments the counter on that unit's SPS state row, found by the row's id. For any
 * other serial, it increments the unmanaged-unit counter keyed by the serial itself.
 */
package com.mivaza.blogic.management.state.handlers.fota;

import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.dal.dao.model.fota.UnManagedUnitsRepository;

public class FotaCmdHelper {
    public static int getAndIncrementIV( String unitSerial, UnitsRepository unitsRepository, UnManagedUnitsRepository unManagedUnitsRepository, SpsStateRepository spsStateRepository){
        Unit managedUnit = getManagedUnit(unitSerial, unitsRepository);
        int iv;

        if(managedUnit!=null){
            SpsState spsStateBySerialNumber = spsStateRepository.getSpsStateBySerialNumber(unitSerial);
            // Every managed serial needs an SPS state row, because a missing row ends in a
            // NullPointerException here.
            long id = spsStateBySerialNumber.getId();
            iv = spsStateRepository.atomicIncrementUnitIV(id);
        }else{
            unManagedUnitsRepository.getBySerial(unitSerial);
            iv = unManagedUnitsRepository.atomicIncrementIV(unitSerial);
        }
        return iv;
    }

    private static Unit getManagedUnit( String unitSerial, UnitsRepository unitsRepository){
        return unitsRepository.getEntityBySerialNumber(unitSerial);
    }
}
