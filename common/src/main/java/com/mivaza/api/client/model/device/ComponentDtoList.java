/*
 * Typed list of component DTOs; the base constructor copies the given items into its own list.
 */
package com.mivaza.api.client.model.device;

import com.mivaza.api.client.model.DtoList;

import java.util.List;

public class ComponentDtoList extends DtoList<ComponentDto> {

    public ComponentDtoList(List<ComponentDto> items) {
        super(items);
    }
}
