/*
 * Formats JVM uptime as whole days followed by hours:minutes:seconds.
 */
package com.mivaza.blogic.status;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.joda.time.Duration;
import org.springframework.stereotype.Component;

/**
 * The class is used to provide the status server uptime
 *
 */
@Component("uptime-checker")
public class UptimeChecker  {

	public String execute() throws Exception {
		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean(); 
		Duration duration = new Duration(mxBean.getUptime());
		// toPeriod fills time fields only, so hours can run past 24 and the modulo removes whole
		// days. For example, 90,061,000 ms prints as "1 days, 1:1:1", with no padding.
		return duration.getStandardDays()+" days, "+(duration.toPeriod().getHours() % 24)+":"+duration.toPeriod().getMinutes()+":"+duration.toPeriod().getSeconds();
    }

}
