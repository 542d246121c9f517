package com.mivaza.dal.common;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Access to the Hibernate session bound to the current Spring transaction.
 */
@Component
public class DatabaseSession {

    @Autowired
    private SessionFactory sessionFactory;

    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * A criteria over the given entity class (or interface, matching its mapped implementations).
     */
    @SuppressWarnings("deprecation")
    public Criteria createCriteria(Class<?> entityClass, boolean readOnly) {
        return getSession().createCriteria(entityClass).setReadOnly(readOnly);
    }
}
