package com.mivaza.blogic.status;

import com.mivaza.foundations.StatusResult;

/**
 * A single health check. SystemService treats a thrown exception as ERROR.
 */
public interface StatusQualifier {
	
	/**
	 * returns status result
	 *
	 * @throws Exception
	 */
	StatusResult execute() throws Exception;
}
