/*
 * Create, read, update and delete operations for named system properties, converting between
 * LMSPropertyDto and the persisted LMSProperty. The class is @Transactional, so each public method
 * runs inside a Spring transaction. Lookups by name go through getPropertyInternal, which throws
 * an OBJECT_NOT_FOUND LmsException for an unknown name; ApiExceptionMapper turns such an exception
 * into a response using the exception's own status. Add, update and delete each report the change
 * to LMSPropertiesNotifier, but only after the repository call has returned, so a failing save or
 * delete leaves the notifier untouched.
 */
package com.mivaza.blogic.common;

import com.mivaza.api.client.model.properties.LMSPropertyDto;
import com.mivaza.api.client.model.properties.LMSPropertyDtoList;
import com.mivaza.api.client.model.properties.PropertyForUpdate;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.properties.LMSPropertiesNotifier;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.LMSPropertiesRepository;
import com.mivaza.dal.dao.model.LMSPropertyImpl;
import com.mivaza.dal.dao.model.common.LMSProperty;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic implementation for system properties management.
 */
@Singleton
@Service("lms-blogic-properties-service")
@Transactional
public class LMSPropertiesService extends ApplicationService {
    private static final Logger logger = LoggerFactory.getLogger(LMSPropertiesService.class);

    @Autowired
    private LMSPropertiesRepository propertiesRepository;

    /**
     * Returns every stored property with no filtering or paging, in the repository's iteration
     * order; an empty store gives an empty list.
     */
    public LMSPropertyDtoList listProperties() {
        logger.info("Listing properties");
        Collection<LMSProperty> properties = propertiesRepository.getAll();
        return toDtoList(properties.iterator());
    }

    public LMSPropertyDto addProperty(LMSPropertyDto propertyForCreate) {
        logger.info("Creating new LMSProperty from {}", propertyForCreate);
        // The DTO and its name, value and description are checked in that order before anything is
        // converted or saved, so a rejected request writes nothing.
        LmsPreconditions.checkNotNull(propertyForCreate, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "property");
        LmsPreconditions.checkNotNull(propertyForCreate.getName(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "name");
        LmsPreconditions.checkNotNull(propertyForCreate.getValue(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "value");
        LmsPreconditions.checkNotNull(propertyForCreate.getDescription(), new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "description");
        LMSProperty property = toDAO(propertyForCreate);
        // The instance returned by save is kept, so the notifier and the returned DTO reflect what
        // the repository stored.
        property = propertiesRepository.save(property);
        logger.info("New property has been successfully created: {}", property);
        // Other code reading properties through the notifier sees the new value only after the
        // save has succeeded.
        LMSPropertiesNotifier.setProperty(property.getName(), property.getValue());
        return toDto(property);
    }

    public LMSPropertyDto getProperty(String name) {
        return toDto(getPropertyInternal(name));
    }

    /**
     * Shared by get, update and delete so that all three reject a null name with MISSING_PARAMETER
     * and an unknown name with the same not-found error.
     */
    private LMSProperty getPropertyInternal(String name) {
        logger.info("Getting a property by name={}", name);
        LmsPreconditions.checkNotNull(name, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "name");
        LMSProperty property = propertiesRepository.getPropertyByName(name);
        if (property == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_PROPERTY);
            // The reason names the localized property type, the field "name" and the requested
            // value, while the status carries the type as well.
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "name", name),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
        return property;
    }

    public LMSPropertyDto updateProperty(String propName, PropertyForUpdate propertyForUpdate) {
        logger.info("Updating existing LMSProperty from {}", propertyForUpdate);
        LmsPreconditions.checkNotNull(propertyForUpdate, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "property");
        // At least one of value and description must be given; for example {value:"10",
        // description:null} changes only the value, and the name itself can never be changed here.
        if (propertyForUpdate.getValue() == null && propertyForUpdate.getDescription() == null) {
            throw new LmsException(LMSStatus.MISSING_PARAMETER, new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_PROPERTY_UPDATE_MISSING_FIELD));
        }
        LMSProperty property = getPropertyInternal(propName);
        if (propertyForUpdate.getValue() != null) {
            property.setValue(propertyForUpdate.getValue());
        }
        if (propertyForUpdate.getDescription() != null) {
            property.setDescription(propertyForUpdate.getDescription());
        }

        // The result of update replaces the local entity so the notification and DTO use the
        // stored state.
        property = propertiesRepository.update(property);
        logger.info("Property has been successfully updated: {}", property);
        LMSPropertiesNotifier.setProperty(property.getName(), property.getValue());

        return toDto(property);
    }

    public void deleteProperty(String name) {
        logger.info("Deleting property with name={}", name);
        LmsPreconditions.checkNotNull(name, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "name");
        // The property is loaded first so an unknown name fails with not-found before anything is
        // deleted, and its id and stored name drive the delete and the notification.
        LMSProperty property = getPropertyInternal(name);
        propertiesRepository.deleteById(property.getId());
        LMSPropertiesNotifier.removeProperty(property.getName());
    }



    /*
     * Converters
     */
    private LMSPropertyDto toDto(LMSProperty property) {
        // Only name, value and description are exposed; the entity's id never reaches the DTO.
        return LMSPropertyDto.builder()
                .name(property.getName())
                .value(property.getValue())
                .description(property.getDescription())
                .build();
    }

    private LMSProperty toDAO(LMSPropertyDto propertyForCreate) {
        // Builds a fresh entity with only name, value and description set, leaving any id to the
        // repository's save.
        LMSProperty property = new LMSPropertyImpl();
        property.setName(propertyForCreate.getName());
        property.setValue(propertyForCreate.getValue());
        property.setDescription(propertyForCreate.getDescription());
        return property;
    }
    
    private LMSPropertyDtoList toDtoList(Iterator<LMSProperty> propertyIterator) {
        // Converts each property in iteration order into a new list, so the caller's ordering
        // follows the repository collection.
        final List<LMSPropertyDto> dtos = new ArrayList<>();
        while (propertyIterator.hasNext()) {
            final LMSProperty lmsProperty = propertyIterator.next();
            dtos.add(toDto(lmsProperty));
        }
        return new LMSPropertyDtoList(dtos);
    }
}
