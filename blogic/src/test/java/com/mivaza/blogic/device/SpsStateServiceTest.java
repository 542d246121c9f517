/*
 * Checks SpsStateService's listing, filtered by FOTA status and serial number, and its lookup by
 * id, over states written straight through SpsStateRepository. Two states are saved, and one is
 * then set to DOWNLOADING directly in the repository. The checks then show that the two filters
 * combine, and that fields left unset come back with their stored defaults.
 */
package com.mivaza.blogic.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.device.SpsStateDto;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateImpl;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.foundations.messaging.FotaStatus;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SpsStateServiceTest extends LmsContextTestBase {

    @Autowired
    private SpsStateService service;
    @Autowired
    private SpsStateRepository repository;

    @Test
    void listAndGet() {
        // Each serial is unique to this run, so a filter by serial can expect exactly one row.
        String downloading = unique(9), idle = unique(9);
        SpsState state = state(downloading);
        state(idle);
        // as the state consumer records a unit's report
        state = repository.getSpsStateBySerialNumber(downloading);
        // Only the FOTA status changes, so every other field keeps what it had when the state was
        // saved.
        state.setFotaStatus(FotaStatus.DOWNLOADING);
        repository.update(state);

        List<String> serials = serials(service.listSpsStates(FotaStatus.DOWNLOADING, null).getItems());
        assertTrue(serials.contains(downloading));
        assertFalse(serials.contains(idle));
        assertEquals(List.of(idle), serials(service.listSpsStates(null, idle).getItems()));
        // The untouched state is listed under IDLE, so a newly saved state starts IDLE.
        assertEquals(List.of(idle), serials(service.listSpsStates(FotaStatus.IDLE, idle).getItems()));
        // Both filters must hold at once: the downloading unit is not listed under IDLE.
        assertTrue(service.listSpsStates(FotaStatus.IDLE, downloading).getItems().isEmpty());
        assertTrue(service.listSpsStates(null, null).getItems().size() >= 2);

        SpsStateDto dto = service.getUnitState(state.getId().toString());
        assertEquals(downloading, dto.getSerialNumber());
        assertEquals("DOWNLOADING", dto.getFotaStatus());
        // Fields the helper never set come back as a NONE status message and DEBUG encryption
        // mode.
        assertEquals("NONE", dto.getFotaStatusMsg());
        assertEquals("DEBUG", dto.getEncryptionMode());

        assertEquals("SPS state not found", assertThrows(LmsException.class, () -> service.getUnitState("-1")).getMessage());
        // An id that is not numeric is not wrapped in an LmsException; the parse error reaches the
        // caller as it is.
        assertThrows(NumberFormatException.class, () -> service.getUnitState("x"));
    }

    /** A unit's initial state, as UnitsService stores it. */
    private SpsState state(String serial) {
        // Only the serial and the two dates are set, and the update date equals the creation date.
        SpsState state = new SpsStateImpl();
        state.setSerialNumber(serial);
        state.setCreationDate(new Date());
        state.setUpdateDate(state.getCreationDate());
        return repository.save(state);
    }

    private static List<String> serials(List<SpsStateDto> items) {
        return items.stream().map(SpsStateDto::getSerialNumber).collect(Collectors.toList());
    }
}
