/*
 * Repository of named configuration properties that adds a lookup by property name.
 */
package com.mivaza.dal.dao;

import com.mivaza.dal.common.BaseRepository;
import com.mivaza.dal.dao.model.common.LMSProperty;

public interface LMSPropertiesRepository extends BaseRepository<LMSProperty> {

    LMSProperty getPropertyByName(String name);
}
