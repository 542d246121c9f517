package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.blogic.management.state.config.StateManagerConfiguration;
import com.mivaza.dal.dao.LMSPropertiesRepository;

/**
 * @brief loading configuration from property repository
 */
public interface ConfigurationLoader {

	/**
	 * @brief get configuration from repository
	 * @param propsRepo
	 * @return the state manager configuration
	 */
	StateManagerConfiguration getConfiguration(LMSPropertiesRepository propsRepo);
	
}
