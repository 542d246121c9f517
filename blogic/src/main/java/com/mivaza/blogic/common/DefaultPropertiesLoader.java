/*
 * At start the container first calls setLocations, then runs init once after injection. init reads
 * each properties resource in the order given and asks the repository about every name it holds.
 * It builds and saves a new entity only for names the repository does not return, so values
 * already stored are never overwritten.
 */
package com.mivaza.blogic.common;

import com.mivaza.dal.dao.LMSPropertiesRepository;
import com.mivaza.dal.dao.model.LMSPropertyImpl;
import com.mivaza.dal.dao.model.common.LMSProperty;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Inserts the shipped default LMS properties (state manager and firmware repository settings) into
 * the properties table at start, each one only when no property of that name exists yet.
 */
public class DefaultPropertiesLoader {
    private static final Logger logger = LoggerFactory.getLogger(DefaultPropertiesLoader.class);

    @Autowired
    private LMSPropertiesRepository propertiesRepository;

    /**
     * Must be set before init runs, because init loops over the array directly.
     */
    private Resource[] locations;

    @PostConstruct
    private void init() throws IOException {
        for (Resource location : locations) {
            Properties defaults = PropertiesLoaderUtils.loadProperties(location);
            for (String name : defaults.stringPropertyNames()) {
                // Saves happen inside the loop, so a name listed in two locations is seen as
                // stored by the time the later location is read. The value from the first location
                // that lists it is the one that ends up in the table.
                if (propertiesRepository.getPropertyByName(name) == null) {
                    LMSProperty property = new LMSPropertyImpl();
                    property.setName(name);
                    property.setValue(defaults.getProperty(name));
                    propertiesRepository.save(property);
                    logger.info("default property inserted: {}", name);
                }
            }
        }
    }

    public void setLocations(Resource[] locations) {
        this.locations = locations;
    }
}
