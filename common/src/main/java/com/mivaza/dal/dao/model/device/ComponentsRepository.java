package com.mivaza.dal.dao.model.device;

import com.mivaza.dal.common.BaseRepository;

import java.util.Collection;

public interface ComponentsRepository extends BaseRepository<Component> {

    /**
     * The components of the given unit, or every component when unitId is null.
     */
    Collection<Component> getComponents(Long unitId);

    Component getEntityBySerialNumber(String serialNumber);
}
