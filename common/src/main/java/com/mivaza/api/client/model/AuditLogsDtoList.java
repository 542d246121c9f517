/*
 * Audit log DTOs as a DtoList, items passed straight to its constructor.
 */
package com.mivaza.api.client.model;

import java.util.List;

public class AuditLogsDtoList extends DtoList<AuditLogDto> {

    public AuditLogsDtoList(List<AuditLogDto> items) {
        super(items);
    }
}
