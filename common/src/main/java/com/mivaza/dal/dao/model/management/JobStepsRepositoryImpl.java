/*
 * Spring repository bean that hands the JobStepImpl class to the base repository, which then
 * serves the JobStep queries.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.BaseRepositoryImpl;

import org.springframework.stereotype.Repository;

@Repository
public class JobStepsRepositoryImpl extends BaseRepositoryImpl<JobStep> implements JobStepsRepository {

    public JobStepsRepositoryImpl() {
        super(JobStepImpl.class);
    }
}
