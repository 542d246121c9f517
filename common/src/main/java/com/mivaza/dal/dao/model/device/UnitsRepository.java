/*
 * Lookups of units by serial number, unit phone number or owner phone number.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BaseRepository;

public interface UnitsRepository extends BaseRepository<Unit> {

    Unit getEntityBySerialNumber(String serialNumber);

    Unit getUnitByPhoneNumber(String phoneNumber);

    Unit getUnitByOwnerPhoneNumber(String ownerPhone);
}
