/*
 * Runs ComponentsService against the shared context and database, with UnitsService building units
 * to move components between and AuditLogsService finding the creation record. The first test
 * follows components through create, list, get, moves between units and delete. The second checks
 * the start of each rejection message. Every serial carries a nine-digit suffix from unique, and
 * each test first associates an admin session of tenant-a, whose tenant new components take.
 */
package com.mivaza.blogic.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivaza.api.client.model.device.ComponentDto;
import com.mivaza.api.client.model.device.ComponentForCreate;
import com.mivaza.api.client.model.device.UnitDto;
import com.mivaza.api.client.model.device.UnitForBundle;
import com.mivaza.blogic.LmsContextTestBase;
import com.mivaza.common.validation.LmsException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

class ComponentsServiceTest extends LmsContextTestBase {

    @Autowired
    private ComponentsService components;
    @Autowired
    private UnitsService units;
    @Autowired
    private AuditLogsService auditLogs;

    @Test
    void createListGetMoveDelete() {
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        // Two seconds back, so the audit record of the first create falls inside the range read
        // below.
        String from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date(System.currentTimeMillis() - 2000));
        String s = unique(9);
        ComponentDto panel = components.createComponent(component("pa-" + s, "Panel"));
        ComponentDto spare = components.createComponent(component("SP-" + s, "Panel"));
        // The stored serial number is upper-cased, so pa- comes back as PA-.
        assertEquals("PA-" + s, panel.getSerialNumber());
        assertEquals("tenant-a", panel.getTenantName());
        // A new component belongs to no unit until it is moved.
        assertNull(panel.getUnitId());
        assertTrue(auditLogs.getAuditLogs(from, null).getItems().stream().anyMatch(l -> "user1001".equals(l.getUserName())
                && l.getActionData().equals("a component of type:[Panel], S/N:[PA-" + s + "] was created")));
        // With a null unit id the list includes unbundled components; containsAll rather than
        // equality, because the table holds rows from other runs.
        assertTrue(ids(components.listComponents(null).getItems()).containsAll(List.of(panel.getId(), spare.getId())));
        assertEquals("SP-" + s, components.getComponent(spare.getId()).getSerialNumber());

        UnitDto first = bundle(s + "1"), second = bundle(s + "2");
        // Moving returns the component already carrying its new unit id.
        assertEquals(first.getId(), components.updateComponentToNewUnit(panel.getId(), toUnit(first.getId())).getUnitId());
        // Four means the three components bundle made for the unit plus the moved panel.
        assertEquals(4, components.listComponents(first.getId()).getItems().size());
        components.updateComponentToNewUnit(panel.getId(), toUnit(second.getId()));
        assertFalse(ids(components.listComponents(first.getId()).getItems()).contains(panel.getId()));
        assertTrue(ids(components.listComponents(second.getId()).getItems()).contains(panel.getId()));
        // The unit side agrees: the second unit now has four components and the first is back to
        // three.
        assertEquals(4, units.getUnit(second.getId()).getComponents().size());
        assertEquals(3, units.getUnit(first.getId()).getComponents().size());

        // A component still attached to a unit cannot be deleted, and the message starts with its
        // id; the spare was never moved, so its delete succeeds.
        assertFails("Component " + panel.getId() + " is bundled", () -> components.deleteComponent(panel.getId()));
        components.deleteComponent(spare.getId());
        assertFails("Component not found", () -> components.getComponent(spare.getId()));
    }

    @Test
    void mistakes() {
        associateSession("1001", "tenant-a", "LMS_ADMIN");
        String s = unique(9);
        // An underscore in the serial is refused, while the hyphenated serials above are accepted.
        assertFails("Invalid parameter serial number", () -> components.createComponent(component("AB_" + s, "Panel")));
        // Type names match case-sensitively: Panel is valid, panel is not.
        assertFails("Invalid component type panel", () -> components.createComponent(component("AB-" + s, "panel")));
        // A unit id that is not numeric is refused as an invalid parameter.
        assertFails("Invalid parameter", () -> components.listComponents("u1"));
        assertFails("Component not found", () -> components.getComponent("-1"));
        UnitDto unit = bundle(s);
        String idu = components.createComponent(component("ID-" + s, "IDU")).getId();
        // The unit already holds an IDU from bundle, so a second IDU cannot be moved into it.
        assertFails("IDU already bundled", () -> components.updateComponentToNewUnit(idu, toUnit(unit.getId())));
        // No unit has id -1, so moving there fails before any change.
        assertFails("Unit not found", () -> components.updateComponentToNewUnit(idu, toUnit("-1")));
    }

    /** A unit bundled from three new components, as UnitsService makes one. */
    private UnitDto bundle(String serial) {
        UnitForBundle bundle = new UnitForBundle();
        bundle.setUnitSerialNumber(serial);
        bundle.setPhoneNumber("+9" + serial);
        // Each serial in the bundle request is the stored one returned by create, already
        // upper-cased.
        bundle.setIduSerialNumber(components.createComponent(component("IDU-" + serial, "IDU")).getSerialNumber());
        bundle.setIdugwSerialNumber(components.createComponent(component("GW-" + serial, "IDUGW")).getSerialNumber());
        bundle.setBatterySerialNumber(components.createComponent(component("BAT-" + serial, "Battery")).getSerialNumber());
        return units.bundleUnit(bundle);
    }

    private static ComponentForCreate component(String serial, String type) {
        ComponentForCreate component = new ComponentForCreate();
        component.setSerialNumber(serial);
        component.setType(type);
        return component;
    }

    private static ComponentForCreate toUnit(String unitId) {
        ComponentForCreate body = new ComponentForCreate();
        body.setUnitId(unitId);
        return body;
    }

    private static List<String> ids(List<ComponentDto> items) {
        return items.stream().map(ComponentDto::getId).collect(Collectors.toList());
    }

    /**
     * Passes when the message starts with the expected status, so messages that go on with an id
     * or serial still match; the full message is shown on failure.
     */
    private static void assertFails(String status, Executable call) {
        String message = assertThrows(LmsException.class, call).getMessage();
        assertTrue(message.startsWith(status), message);
    }
}
