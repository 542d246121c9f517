/*
 * Repository for components that reads them by unit or by serial number through HQL on
 * ComponentImpl. Other operations come from BaseRepositoryImpl.
 */
package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BaseRepositoryImpl;

import java.util.Collection;

import org.springframework.stereotype.Repository;

@Repository
public class ComponentsRepositoryImpl extends BaseRepositoryImpl<Component> implements ComponentsRepository {

    public ComponentsRepositoryImpl() {
        super(ComponentImpl.class);
    }

    @Override
    public Collection<Component> getComponents(Long unitId) {
        // A null unitId means no filter, so every component is returned.
        if (unitId == null) {
            return getAll();
        }
        // Sorted by id, so the order of a unit's components is stable across calls.
        return find(0, "from ComponentImpl c where c.unit.id = ?1 order by c.id", unitId);
    }

    @Override
    public Component getEntityBySerialNumber(String serialNumber) {
        return findFirst("from ComponentImpl c where c.serialNumber = ?1", serialNumber);
    }
}
