/*
 * Repository for SPS states that finds them by serial number or by optional FOTA status and serial
 * filters, and increments a state's IV counter in the database. The increment runs as a bulk HQL
 * update followed by a read of the new value, both on the current session.
 */
package com.mivaza.dal.dao.model.device;

import com.google.common.base.Optional;
import com.mivaza.dal.common.BaseRepositoryImpl;
import com.mivaza.foundations.messaging.FotaStatus;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class SpsStateRepositoryImpl extends BaseRepositoryImpl<SpsState> implements SpsStateRepository {

    public SpsStateRepositoryImpl() {
        super(SpsStateImpl.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SpsState> listSpsState(Optional<FotaStatus> fotaStatus, Optional<String> serialNumber) {
        // Ordered by id, and with no filter added it returns every state.
        Criteria criteria = databaseSession.createCriteria(SpsStateImpl.class, false).addOrder(Order.asc("id"));
        // Each present value adds an equality restriction. Both present means both must match. For
        // example, an IDLE status with an absent serial returns all idle states in id order.
        if (fotaStatus.isPresent()) {
            criteria.add(Restrictions.eq("fotaStatus", fotaStatus.get()));
        }
        if (serialNumber.isPresent()) {
            criteria.add(Restrictions.eq("serialNumber", serialNumber.get()));
        }
        return criteria.list();
    }

    @Override
    public SpsState getSpsStateBySerialNumber(String serialNumber) {
        return findFirst("from SpsStateImpl s where s.serialNumber = ?1", serialNumber);
    }

    /**
     * The single UPDATE locks the row until the transaction ends, so concurrent callers get distinct
     * values.
     */
    @Override
    public int atomicIncrementUnitIV(long spsStateId) {
        // The bulk update works in the database and bypasses loaded entities. It is the one way iv
        // changes, since that column is not updatable through entity saves.
        session().createQuery("update SpsStateImpl s set s.iv = s.iv + 1 where s.id = ?1")
                .setParameter(1, spsStateId).executeUpdate();
        // The read runs in the same transaction after the update, so it sees this caller's
        // increment. For example, a stored 41 becomes 42, and 42 is returned.
        return findFirst("select s.iv from SpsStateImpl s where s.id = ?1", spsStateId);
    }
}
