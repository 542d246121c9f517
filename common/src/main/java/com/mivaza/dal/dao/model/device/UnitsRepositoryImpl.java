/*
 * Repository for units that finds a single unit by serial, unit phone or owner phone through HQL
 * on UnitImpl.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BaseRepositoryImpl;

import org.springframework.stereotype.Repository;

@Repository
public class UnitsRepositoryImpl extends BaseRepositoryImpl<Unit> implements UnitsRepository {

    public UnitsRepositoryImpl() {
        super(UnitImpl.class);
    }

    @Override
    public Unit getEntityBySerialNumber(String serialNumber) {
        // The serial is unique, so at most one unit matches.
        return findFirst("from UnitImpl u where u.serialNumber = ?1", serialNumber);
    }

    @Override
    public Unit getUnitByPhoneNumber(String phoneNumber) {
        // The phone number column is unique, so at most one unit matches.
        return findFirst("from UnitImpl u where u.phoneNumber = ?1", phoneNumber);
    }

    @Override
    public Unit getUnitByOwnerPhoneNumber(String ownerPhone) {
        // Owner phones are not unique, so the order by id makes the result the matching unit with
        // the lowest id.
        return findFirst("from UnitImpl u where u.ownerPhone = ?1 order by u.id", ownerPhone);
    }
}
