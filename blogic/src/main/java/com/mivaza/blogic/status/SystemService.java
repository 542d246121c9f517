/*
 * Builds the system status response from two parts: the JVM uptime text from the uptime-checker
 * bean, then a result from each named qualifier bean in list order. Qualifiers run one after
 * another. The first ERROR, whether returned or caused by any Throwable, ends the loop and becomes
 * the reported status. Because the MySQL check comes first, a database failure skips the Kafka
 * loopback.
 */
package com.mivaza.blogic.status;

import com.mivaza.api.clients.model.SystemStatusDto;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.foundations.StatusResult;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Singleton
@Service("lms-blogic-status-service")
public class SystemService extends ApplicationService {

	private static final Logger logger = LoggerFactory.getLogger(SystemService.class);
	
	private static List<String> statusQualifiersBeanNames =  new ArrayList<String>() {{
		add("mysql-status-qualifier");
		add("kafka-status-qualifier");
    }};
    
    /**
     * scenario:
     * <li>uses a fixed list of status qualifier bean names</li>
     * <li>for each qualifier - evaluate it</li>
     * <li>if qualifier status = OK, go for next qualifier. else, stop</li>
     * <li>return the uptime and the final qualifier status</li>
     */
    public SystemStatusDto getStatus() {
		logger.info("Performing lms system status check");
		SystemStatusDto statusDto = new SystemStatusDto();
		statusDto.setUptime(getUptime());
		StatusResult result = StatusResult.OK;
		for (int i = 0; i < statusQualifiersBeanNames.size(); i++) {
			String qualifierBeanName = statusQualifiersBeanNames.get(i);
			// Beans are fetched on every call, so the prototype-scoped Kafka qualifier gives a new
			// instance each time.
			StatusQualifier qualifier = (StatusQualifier) applicationContext.getBean(qualifierBeanName);
			try {
				result = qualifier.execute();
				logger.info(qualifierBeanName + " status check result:" + result);
			} catch (Throwable t) {
				logger.error("Error performing status check by " + qualifierBeanName, t);
				result = StatusResult.ERROR;
			}
			
			// Only ERROR stops the loop; any other value moves on, and the last qualifier's result
			// is the one reported.
			if (result == StatusResult.ERROR)
				break;
		}
		
		statusDto.setStatus(result.toString());
		return statusDto;
	}

	private String getUptime() {
		UptimeChecker uptimeChecker = (UptimeChecker) applicationContext.getBean("uptime-checker");
		try {
			return uptimeChecker.execute();
		} catch (Exception e) {
			logger.error("Error getting server uptime", e);
			return StatusResult.ERROR.toString();
		}
	}
}
