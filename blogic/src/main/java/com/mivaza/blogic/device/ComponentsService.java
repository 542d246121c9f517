/*
 * Manages hardware components: listing them, optionally by unit, and creating, reading and
 * deleting them, as well as moving one onto a unit. Every entry point first checks its string or
 * DTO input with LmsPreconditions, which throw an LmsException carrying a status such as
 * MISSING_PARAMETER or INVALID_PARAMETER. It then reads and writes through ComponentsRepository
 * and UnitsRepository within the class-level transaction and maps results to ComponentDto via
 * createBuilder. Creation stamps the session's tenant and writes an audit entry. Deletion is
 * refused while the component is bundled with a unit, and a move is refused if the target unit
 * already holds a component of the same type.
 */
package com.mivaza.blogic.device;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.device.ComponentDto;
import com.mivaza.api.client.model.device.ComponentDtoList;
import com.mivaza.api.client.model.device.ComponentForCreate;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.blogic.common.AuditLogger;
import com.mivaza.common.Utils;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.common.Entity;
import com.mivaza.dal.dao.model.Action;
import com.mivaza.dal.dao.model.device.Component;
import com.mivaza.dal.dao.model.device.ComponentImpl;
import com.mivaza.dal.dao.model.device.ComponentType;
import com.mivaza.dal.dao.model.device.ComponentsRepository;
import com.mivaza.dal.dao.model.device.Unit;
import com.mivaza.dal.dao.model.device.UnitsRepository;
import com.mivaza.lms.common.validation.LmsValidation;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service("lms-blogic-components-service")
@Transactional
public class ComponentsService extends ApplicationService
{
    private static final Logger logger = LoggerFactory.getLogger(ComponentsService.class);

    @Autowired
    private AuditLogger auditLogger;

    @Autowired
    private ComponentsRepository componentsRepository;

    @Autowired
    private UnitsRepository unitsRepository;

    public ComponentDtoList listComponents(@Nullable String unitId)
    {
        logger.info("Listing components filtered by unitId:{}", unitId);
        // Stays null when no unit id is given, and null is then passed to getComponents.
        Long filterByUnitId = null;
        Optional<String> unitIdValue = Optional.fromNullable(unitId);
        if (unitIdValue.isPresent())
        {
            // A unit id that is not a valid long is rejected with INVALID_PARAMETER before any
            // query runs.
            filterByUnitId = LmsPreconditions.checkStringAsLongId(unitIdValue.get(),
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER), "unit id");
        }
        Collection<Component> components = componentsRepository.getComponents(filterByUnitId);
        return toDto(components.iterator());
    }

    public ComponentDto createComponent(final ComponentForCreate componentForCreate)
    {
        logger.info("Creating new component from {}", componentForCreate);
        LmsPreconditions.checkNotNull(componentForCreate, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component");

        // Upper-cased before validation, so the stored value, the audit text and the returned DTO
        // all carry the upper-case form: "ab12" becomes "AB12".
        componentForCreate.setSerialNumber(componentForCreate.getSerialNumber().toUpperCase());

        LmsValidation.validateSerialNumber(componentForCreate.getSerialNumber());

        LmsPreconditions.checkNotNull(componentForCreate.getType(),
            new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component type");

        try
        {
            // Used only as a check: valueOf needs the exact, case-sensitive constant name, and the
            // component keeps the type as the given string.
            ComponentType.valueOf(componentForCreate.getType());
        }
        catch (IllegalArgumentException e)
        {
            // The status lists every ComponentType name next to the rejected value.
            throw new LmsException(
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_INVALID_TYPE,
                    new Object[] { MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_COMPONENT) }),
                new LMSStatusDef(LMSStatus.INVALID_COMPONENT_TYPE,
                    new Object[] { Utils.enumValuesToString(ComponentType.class), componentForCreate.getType() }));
        }

        Component component = toDao(componentForCreate);
        component.setTenantName(getSessionInfo().getTenantName());
        // The instance returned by save replaces the local one, so the DTO is built from what the
        // repository handed back.
        component = componentsRepository.save(component);
        // Logged after the save, within the same transaction.
        auditLogger
            .log("a component of type:[" + componentForCreate.getType() + "], "
                + "S/N:[" + componentForCreate.getSerialNumber() + "] was created", Action.AUDIT_ACTION_ACTIVATION);

        logger.info("New component has been successfully created: {}", component);
        return toDto(component);
    }

    public ComponentDto getComponent(String id)
    {
        return toDto(getComponentInternal(id));
    }

    /**
     * Shared lookup for get and delete. A null id gives MISSING_PARAMETER, a non-numeric id gives
     * INVALID_PARAMETER, and an unknown id gives OBJECT_NOT_FOUND.
     */
    private Component getComponentInternal(String id)
    {
        logger.info("Getting a component with id={}", id);
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component id");
        // Parsed after the null check, so null never reaches checkStringAsLongId.
        Long longId = LmsPreconditions.checkStringAsLongId(id, new LMSStatusDef(LMSStatus.INVALID_PARAMETER), "component id");

        Component component = componentsRepository.get(longId);
        if (component == null)
        {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_COMPONENT);
            // component not found
            throw new LmsException(
                // reason:
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND,
                    new Object[] { localizedType, "id", longId }),
                // status:
                new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, new Object[] { localizedType }));
        }
        return component;
    }

    public void deleteComponent(String id)
    {
        logger.info("Deleting component with ID={}", id);
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component id");
        // Parsed here for deleteById; getComponentInternal below parses the same id again for its
        // lookup.
        Long longId = LmsPreconditions
            .checkStringAsLongId(id, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, new Object[] { "component id", id }), "component id");
        
        // Loads the entity, throwing OBJECT_NOT_FOUND for an unknown id, so the bundling check
        // below sees the stored unit link.
        Component dbComponent = getComponentInternal(id);
        Unit unit = dbComponent.getUnit();
        if (unit != null)// component that bundled with Unit, cannot be deleted
        {
            throw new LmsException(
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_DELETE_BUNDLED),
                new LMSStatusDef(LMSStatus.DELETE_BUNDLED_COMPONENT, new Object[] { id }));
        }
        
        // Reached only for an existing component that has no unit.
        componentsRepository.deleteById(longId);
    }

    public ComponentDto.Builder<?> createBuilder(Component component)
    {
        // Through safeId, unitId is null for a component not bundled with a unit.
        return ComponentDto.builder().id(String.valueOf(component.getId()))
            .type(component.getType()).creationDate(component.getCreationDate()).updateDate(component.getUpdateDate())
            .serialNumber(component.getSerialNumber()).unitId(safeId(component.getUnit()))
            .swVer(component.getSwVersion()).hwVer(component.getHwVer()).tenantName(component.getTenantName());
    }

    private String safeId(Unit unit)
    {
        return unit != null ? String.valueOf(unit.getId()) : null;
    }

    private ComponentDto toDto(Component component)
    {
        return createBuilder(component).build();
    }

    private Component toDao(ComponentForCreate componentForCreate)
    {
        Component component = new ComponentImpl();
        component.setSerialNumber(componentForCreate.getSerialNumber());
        component.setType(componentForCreate.getType());
        component.setHwVer(componentForCreate.getHwVer());
        component.setSwVersion(componentForCreate.getSwVer());

        // One Date serves both fields, so a new component's creation and update dates are equal;
        // unit and tenant are left unset here.
        Date date = new Date();
        component.setCreationDate(date);
        component.setUpdateDate(date);
        return component;
    }

    /**
     * Keeps the repository's order; no components yields an empty list.
     */
    private ComponentDtoList toDto(Iterator<Component> components)
    {
        List<ComponentDto> componentDtos = new ArrayList<>();
        while (components.hasNext())
        {
            componentDtos.add(toDto(components.next()));
        }

        return new ComponentDtoList(componentDtos);
    }

    /**
     * Moves a component to the unit named by componentForCreate.getUnitId. It checks both ids,
     * loads the component and the target unit, and refuses a target that already holds the same
     * type. It then links both sides, saves them and drops the component from its former unit.
     */
    public ComponentDto updateComponentToNewUnit(String id, ComponentForCreate componentForCreate)
    {

        logger.debug("update component with unit for ComponentForCreate={}", componentForCreate);

        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component id");
        LmsPreconditions.checkNotNull(componentForCreate, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "component");

        Long compLongId = LmsPreconditions.checkStringAsLongId(id, new LMSStatusDef(LMSStatus.INVALID_PARAMETER), "component id");
        // Only the unit id is read from the DTO; this method ignores its other fields.
        Long newUnitLongId = LmsPreconditions.checkStringAsLongId(componentForCreate.getUnitId(), new LMSStatusDef(LMSStatus.INVALID_PARAMETER), "unit id");

        Component component = componentsRepository.get(compLongId);

        if (component == null)
        {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_COMPONENT);
            // component not found
            throw new LmsException(
                // reason:
                new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND,
                    new Object[] { localizedType, "id", compLongId }),
                // status:
                new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, new Object[] { localizedType }));
        }

        Unit currentUnit = component.getUnit();
        Unit newUnit = unitsRepository.get(newUnitLongId);
        // Throws OBJECT_NOT_FOUND when no unit has that id.
        checkNotNullBySerial(newUnit, LocalizedMessageKey.TYPE_UNIT, componentForCreate.getUnitId());

        Set<Component> newUnitComponents = newUnit.getComponents();
        if (newUnitComponents != null)
        {
            Iterator<Component> componentIterator = newUnit.getComponents().iterator();
            while (componentIterator.hasNext())
            {
                Component collectionComp = componentIterator.next();
                // Types are compared as strings. If the target unit's set already contains this
                // very component, its own entry matches here and the move is refused with
                // ALREADY_BUNDLED.
                if (collectionComp.getType().equals(component.getType()))
                {
                    throw new LmsException(
                        // reason:
                        new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_ALREADY_BUNDLED,
                            new Object[] { component.getType(), component.getSerialNumber(), newUnit.getSerialNumber() }),
                        // status:
                        new LMSStatusDef(LMSStatus.ALREADY_BUNDLED, new Object[] { component.getType() }));
                }

            }
        }
        else
        {
            // A unit with a null component set gets a fresh set, so the add below has somewhere to
            // go.
            newUnitComponents = new HashSet<Component>();
        }

        newUnitComponents.add(component);
        newUnit.setComponents(newUnitComponents);
        // Both sides of the association are set before saving: the component first, then the new
        // unit.
        component.setUnit(newUnit);
        componentsRepository.saveOrUpdate(component);
        unitsRepository.saveOrUpdate(newUnit);

        // Runs only when the component had a unit; a first assignment skips it.
        if (currentUnit != null)
        {
            if (currentUnit.getComponents() != null)
            {
                Iterator<Component> componentIterator = currentUnit.getComponents().iterator();
                while (componentIterator.hasNext())
                {
                    Component collectionComp = componentIterator.next();
                    // Matches by type rather than identity, so every entry of the moved
                    // component's type is removed from the former unit, the moved component
                    // included.
                    if (collectionComp.getType().equals(component.getType()))
                    {
                        componentIterator.remove();
                    }
                }
                // Saved only when the former unit's set exists; with a null set nothing is removed
                // or saved.
                unitsRepository.saveOrUpdate(currentUnit);
            }
        }

        return toDto(component);
    }
    
    /**
     * Throws OBJECT_NOT_FOUND, with the localized entity type in the status, when entity is null.
     */
    private void checkNotNullBySerial(final Entity entity, final LocalizedMessageKey localizedMessageKey,
                                      final String serial)
    {
        String localizedType = MessageFormatter.formatMessage(localizedMessageKey);
        LmsPreconditions.checkNotNull(entity,
            new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, new Object[] {localizedType}),
            new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND,
                new Object[] {localizedType, "serial number", serial}));
    }

}
