/*
 * Named DtoList type for JobDto items, passed straight to DtoList.
 */
package com.mivaza.api.client.model.management;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class JobDtoList extends DtoList<JobDto> {

    public JobDtoList(List<JobDto> items) {
        super(items);
    }
}
