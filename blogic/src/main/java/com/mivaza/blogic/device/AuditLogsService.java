/*
 * Answers audit-log queries bounded by optional start and end dates. Each date string is parsed
 * into an Optional<Date>, both are handed to AuditLogsRepository.getAuditLogs, and every returned
 * AuditLog is mapped to an AuditLogDto through a builder. One SimpleDateFormat, created after
 * injection, is shared by all calls, which is why parsing is synchronized. An unparsable date ends
 * the request with an INVALID_PARAMETER LmsException.
 */
package com.mivaza.blogic.device;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.AuditLogDto;
import com.mivaza.api.client.model.AuditLogsDtoList;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.AuditLogsRepository;
import com.mivaza.dal.dao.model.AuditLog;
import com.sun.jersey.spi.resource.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service("lms-blogic-auditLogs-service")
@Transactional
public class AuditLogsService extends ApplicationService
{
    private static final Logger logger = LoggerFactory.getLogger(AuditLogsService.class);

    /**
     * Null until init runs after dependency injection; parseDateParameter relies on that order.
     */
    private SimpleDateFormat dateFormat;

    @Autowired
    private AuditLogsRepository auditLogsRepository;

    @PostConstruct
    protected void init()
    {
        // Input needs a date, a time, and a dot followed by fraction digits. With a single S the
        // digits are read as milliseconds, so ".5" means 5 ms, not 500.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    }

    public AuditLogsDtoList getAuditLogs(String fromDate, String toDate)
    {
        logger.debug("AuditLogsService : getAuditLogs called with fromDate={} and toDate={}", fromDate, toDate);
        Optional<Date> optionalStart = getDateOptional(fromDate, "start-date");
        // Each bound is optional on its own; a missing parameter stays absent and is passed to the
        // repository as absent.
        Optional<Date> optionalEnd = getDateOptional(toDate, "end-date");
        
        Collection<AuditLog> auditLogs = auditLogsRepository.getAuditLogs(optionalStart, optionalEnd);
        return createAuditLogsList(auditLogs.iterator());
    }

    protected Optional<Date> getDateOptional(String date, Object requestParameterName)
    {
        Optional<Date> optionalDate = Optional.absent();
        // Only null counts as absent; an empty or blank string is still parsed and raises the
        // parse error.
        if (Optional.fromNullable(date).isPresent())
        {
            optionalDate = parseDateParameter(date, requestParameterName);
        }

        return optionalDate;
    }

    /**
     * Synchronized: the service is a singleton and SimpleDateFormat is not safe for concurrent use.
     */
    protected synchronized Optional<Date> parseDateParameter(String date, Object requestParameterName)
    {
        try
        {
            return Optional.of(dateFormat.parse(date));
        }
        catch (ParseException e)
        {
            logger.error("error parsing date parameter fromDate request", e);
            // The parameter name given by the caller, such as "start-date", and the raw input both
            // go into the message and into the status.
            throw new LmsException(e,
                    // reason:
                    new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER,
                            new Object[] { "Error parsing " + requestParameterName, date }),
                    // status:
                    new LMSStatusDef(LMSStatus.INVALID_PARAMETER, new Object[] {requestParameterName, date}));
        }
    }
        
    /**
     * Keeps the repository's iteration order; an empty result yields an empty list.
     */
    protected AuditLogsDtoList createAuditLogsList(Iterator<AuditLog> logs)
    {
        List<AuditLogDto> auditLogDtos = new ArrayList<>();
        while (logs.hasNext())
        {
            auditLogDtos.add(toDto(logs.next()));
        }

        return new AuditLogsDtoList(auditLogDtos);
    }

    protected AuditLogDto.Builder<?> createBuilder(AuditLog auditLog)
    {
        // Category, user action result and action must be non-null, since toString is called on
        // each; the numeric id is turned into its decimal string.
        return AuditLogDto.builder().id(String.valueOf(auditLog.getId())).category(auditLog.getCategory().toString())
                .creationDate(auditLog.getCreationDate()).userName(auditLog.getUserName())
                .updateDate(auditLog.getUpdateDate()).result(auditLog.getUserActionResult().toString())
                .actionData(auditLog.getActionData()).action(auditLog.getAction().toString());
    }

    protected AuditLogDto toDto(AuditLog auditLog)
    {
        return createBuilder(auditLog).build();
    }

}
