/*
 * Repository contract for job steps that adds nothing to the generic base operations.
 */
package com.mivaza.dal.dao.model.management;

import com.mivaza.dal.common.BaseRepository;

public interface JobStepsRepository extends BaseRepository<JobStep> {
}
