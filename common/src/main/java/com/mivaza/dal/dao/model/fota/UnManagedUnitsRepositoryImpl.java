/*
 * Repository for unmanaged units that finds one by serial and increments its IV counter in the
 * database.
 */
package com.mivaza.dal.dao.model.fota;

import com.mivaza.dal.common.BaseRepositoryImpl;

import org.springframework.stereotype.Repository;

@Repository
public class UnManagedUnitsRepositoryImpl extends BaseRepositoryImpl<UnManagedUnit> implements UnManagedUnitsRepository {

    public UnManagedUnitsRepositoryImpl() {
        super(UnManagedUnitImpl.class);
    }

    @Override
    public UnManagedUnit getBySerial(String serialNumber) {
        return findFirst("from UnManagedUnitImpl u where u.serialNumber = ?1", serialNumber);
    }

    @Override
    public int atomicIncrementIV(String serialNumber) {
        // The bulk update changes the column directly, bypassing loaded entities. It is the only
        // path that changes iv, because that column is not updatable.
        session().createQuery("update UnManagedUnitImpl u set u.iv = u.iv + 1 where u.serialNumber = ?1")
                .setParameter(1, serialNumber).executeUpdate();
        // Reads the counter back in the same transaction, so it includes this increment. For
        // example, a stored 7 returns 8.
        return findFirst("select u.iv from UnManagedUnitImpl u where u.serialNumber = ?1", serialNumber);
    }
}
