/*
 * Looks up a configuration property by name with an HQL query over LMSPropertyImpl. The other
 * operations come from the shared Hibernate base.
 */
package com.mivaza.dal.dao;

import com.mivaza.dal.common.BaseRepositoryImpl;
import com.mivaza.dal.dao.model.LMSPropertyImpl;
import com.mivaza.dal.dao.model.common.LMSProperty;

import org.springframework.stereotype.Repository;

@Repository
public class LMSPropertiesRepositoryImpl extends BaseRepositoryImpl<LMSProperty> implements LMSPropertiesRepository {

    public LMSPropertiesRepositoryImpl() {
        super(LMSPropertyImpl.class);
    }

    @Override
    public LMSProperty getPropertyByName(String name) {
        // The name column is unique, so at most one row matches. findFirst returns null when none
        // does.
        return findFirst("from LMSPropertyImpl p where p.name = ?1", name);
    }
}
