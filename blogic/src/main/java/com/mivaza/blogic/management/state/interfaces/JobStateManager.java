package com.mivaza.blogic.management.state.interfaces;

/**
 * @brief handle state events sent from different sources
 */
public interface JobStateManager {

	/**
	 * @brief handle state event
	 * @param event
	 */
	void handleEvent(StateEvent event);
}
