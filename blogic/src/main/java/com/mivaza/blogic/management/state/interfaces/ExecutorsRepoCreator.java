package com.mivaza.blogic.management.state.interfaces;

import com.mivaza.blogic.management.state.ExecutorsRepository;
import com.mivaza.blogic.management.state.config.StateManagerConfiguration;

/**
 * Factory that turns a StateManagerConfiguration into an ExecutorsRepository.
 */
public interface ExecutorsRepoCreator {

	/**
	 * @brief builds repository based on configuration
	 * @param configuration
	 * @return the executors repository
	 */
	ExecutorsRepository create(StateManagerConfiguration configuration);
}
