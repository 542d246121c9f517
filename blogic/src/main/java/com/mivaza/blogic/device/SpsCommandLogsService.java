/*
 * Answers read queries over SPS command request logs: a filtered, paged listing, a lookup by id
 * and a lookup by id plus unit phone. Inputs are wrapped in Guava Optionals, date strings are
 * parsed with a formatter shared by the instance, and the other filters are range-checked before
 * the request repository is queried. Each request entity becomes a DTO through createBuilder,
 * which also queries the response repository for the unit's responses under the response IV
 * resolved from the request IV, and attaches them. Byte payloads are rendered as lowercase hex,
 * and rejected input or a missing record surfaces as an LmsException carrying a localized message
 * and a status.
 */
package com.mivaza.blogic.device;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.device.SpsCommandLogDto;
import com.mivaza.api.client.model.device.SpsCommandLogListDto;
import com.mivaza.api.client.model.device.SpsCommandResponseLogDto;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.SpsCommandRequestLogRepository;
import com.mivaza.dal.dao.SpsCommandResponseLogRepository;
import com.mivaza.dal.dao.model.SpsCommandLogRequest;
import com.mivaza.dal.dao.model.SpsCommandLogRequestImpl;
import com.mivaza.dal.dao.model.SpsCommandLogResponse;
import com.mivaza.lms.common.validation.LmsValidation;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.sun.jersey.spi.resource.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Singleton
@Service("lms-blogic-spsCmdLogs-service")
@Transactional
public class SpsCommandLogsService extends ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(SpsCommandLogsService.class);

    @Autowired
    private SpsCommandRequestLogRepository spsCommandRequestLogRepository;

    @Autowired
    private SpsCommandResponseLogRepository spsCommandResponseLogRepository;

    /**
     * Built once in init and shared by every caller of this instance; because SimpleDateFormat
     * keeps mutable parse state, it is only used inside the synchronized parseDateParameter.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Runs after injection, so dateFormat is set before any query method can parse a date; the
     * pattern expects a date, a 24-hour time with seconds and a fraction after the seconds, laid
     * out as yyyy-MM-dd HH:mm:ss.S shows.
     */
    @PostConstruct
    protected void init() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    }

    /**
     * Works in a fixed order: the end date is parsed before the start date, so if both are
     * malformed the error names endDate, and both dates are parsed before the phone and numeric
     * checks, so a bad date is reported ahead of a bad page size. Null arguments become absent
     * Optionals, which the repository receives as unset filters.
     */
    public SpsCommandLogListDto getSpsCommandLogRequests(Long lastId, Long pageSize, String unitPhone, String startDate, String endDate, Long jobId) {
        logger.debug("Listing sps commands record logs...");
        logger.debug("sps command logs query arguments: {lastId={}, pageSize={}, unitPhone={}, startDate={}, endDate={}, jobId={}}", lastId, pageSize, unitPhone, startDate, endDate, jobId);
        Optional<Long> lastIdOptional = Optional.fromNullable(lastId);
        Optional<Long> pageSizeOptional = Optional.fromNullable(pageSize);
        Optional<Long> jobIdOptional = Optional.fromNullable(jobId);
        Optional<Date> dateOptionalEnd = getDateOptional(endDate, "endDate");
        Optional<Date> dateOptionalStart = getDateOptional(startDate, "startDate");
        Optional<String> unitPhoneOptional = Optional.fromNullable(unitPhone);
        validateQueryParameters(unitPhoneOptional, lastIdOptional, pageSizeOptional, jobIdOptional);
        Collection<SpsCommandLogRequest> logs = spsCommandRequestLogRepository.getUnitSpsRequestLogs(unitPhoneOptional, lastIdOptional, pageSizeOptional, dateOptionalStart, dateOptionalEnd, jobIdOptional);
        return toDto(logs.iterator());
    }

    /**
     * A null id fails with MISSING_PARAMETER, text that is not a long id fails with
     * INVALID_PARAMETER, and an id with no stored record fails with OBJECT_NOT_FOUND, whose
     * message uses the localized type name.
     */
    public SpsCommandLogDto getSpsCommandLog(String id) {
        logger.info("Getting a sps command log with id={}", id);
        LmsPreconditions.checkNotNull(id, new LMSStatusDef(LMSStatus.MISSING_PARAMETER), "sps command log id");

        Long longId = LmsPreconditions.checkStringAsLongId(
                id,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "sps command log id", id),
                "sps command log id");
        SpsCommandLogRequest spsCommandLogRequest = spsCommandRequestLogRepository.get(longId);
        if (spsCommandLogRequest == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_SPS_CMD_LOG);
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "id", longId), new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
        return toDto(spsCommandLogRequest);
    }

    /**
     * Checks only the filters that are present: a phone must pass LmsValidation.validatePhone,
     * lastId and jobId must be at least 1, and pageSize must lie in 1..99, so a page size of 0 or
     * 100 is rejected. Each failure throws through LmsPreconditions with INVALID_PARAMETER naming
     * the parameter and its value.
     */
    private void validateQueryParameters(Optional<String> unitPhoneOptional, Optional<Long> lastIdOptional, Optional<Long> pageSizeOptional,
                                         Optional<Long> jobIdOptional) {
        if (unitPhoneOptional.isPresent()) {
            String unitPhone = unitPhoneOptional.get();
            LmsValidation.validatePhone(unitPhone);
        }
        if (lastIdOptional.isPresent()) {
            Long queryParameter = lastIdOptional.get();
            LmsPreconditions.checkArgument(queryParameter > 0, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "sps command log id number", queryParameter), new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "sps command log id number", queryParameter));
        }
        if (pageSizeOptional.isPresent()) {
            Long queryParameter = pageSizeOptional.get();
            LmsPreconditions.checkArgument(queryParameter >= 1 && queryParameter < 100, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "page size", queryParameter), new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "page size", queryParameter));
        }
        if (jobIdOptional.isPresent()) {
            Long queryParameter = jobIdOptional.get();
            LmsPreconditions.checkArgument(queryParameter > 0, new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "Job id", queryParameter), new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "Job id", queryParameter));
        }
    }

    /**
     * A null string yields absent and leaves that bound open; any non-null string, an empty one
     * included, goes to the parser and fails with INVALID_PARAMETER if it does not match the
     * pattern.
     */
    private Optional<Date> getDateOptional(String date, Object requestParameterName) {
        Optional<Date> dateOptional = Optional.absent();
        if (Optional.fromNullable(date).isPresent()) {
            dateOptional = parseDateParameter(date, requestParameterName);
        }
        return dateOptional;
    }

    /**
     * The parse error is rethrown as INVALID_PARAMETER naming the parameter, so the caller sees
     * which date was wrong. Synchronized, since SimpleDateFormat is not safe for concurrent use.
     */
    private synchronized Optional<Date> parseDateParameter(String date, Object requestParameterName) {
        try {
            return Optional.of(dateFormat.parse(date));
        } catch (ParseException e) {
            logger.error("error parsing date parameter fromDate request", e);
            throw new LmsException(e, new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "Error parsing " + requestParameterName, date), new LMSStatusDef(LMSStatus.INVALID_PARAMETER, requestParameterName, date));
        }
    }

    /**
     * Fetches one request by the given id and unit phone through getRequestByUnitAndIv and
     * converts it with its matched responses; the repository result is cast to
     * SpsCommandLogRequestImpl.
     */
    public SpsCommandLogDto getCommandRequest(long requestId, String unitPhone) {
        SpsCommandLogRequestImpl requestByUnitAndId = (SpsCommandLogRequestImpl) spsCommandRequestLogRepository.getRequestByUnitAndIv(requestId, unitPhone);
        logger.debug("request found:" + requestByUnitAndId);
        return toDto(requestByUnitAndId);
    }

    /**
     * Same lookup as getCommandRequest, but hands back the entity without converting it.
     */
    private SpsCommandLogRequestImpl getRequest(long requestId, String unitPhone) {
        SpsCommandLogRequestImpl requestByUnitAndId = (SpsCommandLogRequestImpl) spsCommandRequestLogRepository.getRequestByUnitAndIv(requestId, unitPhone);
        logger.debug("request found:" + requestByUnitAndId);
        return requestByUnitAndId;
    }

    /**
     * Consumes the iterator once and keeps the repository order; an empty iterator gives a list
     * DTO with no entries.
     */
    private SpsCommandLogListDto toDto(Iterator<SpsCommandLogRequest> logs) {
        List<SpsCommandLogDto> logsDtos = new ArrayList<>();
        while (logs.hasNext()) {
            logsDtos.add(toDto(logs.next()));
        }
        return new SpsCommandLogListDto(logsDtos);
    }

    private SpsCommandLogDto toDto(SpsCommandLogRequest spsCommandLogRequest) {
        return createBuilder(spsCommandLogRequest).build();
    }

    /**
     * Copies the request fields into the DTO builder, turning id, job id and request IV into text
     * and raw data into hex, and fills updateDate from the creation date. The request IV is
     * narrowed to int before the response IV is resolved from it.
     */
    private SpsCommandLogDto.Builder<?> createBuilder(SpsCommandLogRequest spsCommandLogRequest) {
        SpsCommandLogDto.Builder<?> builder = SpsCommandLogDto.builder()
                .id(safeId(spsCommandLogRequest))
                .errorCode(spsCommandLogRequest.getErrorCode())
                .errorMessage(spsCommandLogRequest.getErrorMessage())
                .jobId(String.valueOf(spsCommandLogRequest.getJobId()))
                .unitPhone(spsCommandLogRequest.getUnitPhone())
                .requestIv(String.valueOf(spsCommandLogRequest.getRequestIv()))
                .creationDate(spsCommandLogRequest.getCreationDate())
                .updateDate(spsCommandLogRequest.getCreationDate())
				.requestRawData(safeRawData(spsCommandLogRequest.getRequestRawData()));
        // responses are matched by the unit and the response IV derived from the request IV
        List<SpsCommandLogResponse> responses = spsCommandResponseLogRepository.getResponseByUnitAndIv(ProtocolHelper.resolveResponseIv(spsCommandLogRequest.getRequestIv().intValue()), spsCommandLogRequest.getUnitPhone());
        // When no responses are found, responses is left unset on the builder rather than given an
        // empty set; otherwise they are gathered in a HashSet, so their order is not kept and
        // responses equal under the DTO's equals collapse to one.
        if (!CollectionUtils.isEmpty(responses)) {
            Set<SpsCommandResponseLogDto> spsCommandResponseLogDtos = new HashSet<>();
            for (SpsCommandLogResponse spsCommandLogResponse : responses) {
                spsCommandResponseLogDtos.add(createBuilder(spsCommandLogResponse).build());
            }
            builder.responses(spsCommandResponseLogDtos);
        }
        return builder;
    }

    private SpsCommandResponseLogDto toDto(SpsCommandLogResponse spsCommandLogResponse) {
        return createBuilder(spsCommandLogResponse).build();
    }


    /**
     * Maps a response entity the same way as a request, id and response IV as text, raw data as
     * hex and updateDate from the creation date, without any further lookup.
     */
    private SpsCommandResponseLogDto.Builder<?> createBuilder(SpsCommandLogResponse spsCommandLogResponse) {
        return SpsCommandResponseLogDto.builder()
                .errorCode(spsCommandLogResponse.getErrorCode())
                .errorMessage(spsCommandLogResponse.getErrorMessage())
                .id(String.valueOf(spsCommandLogResponse.getId()))
                .unitPhone(spsCommandLogResponse.getUnitPhone())
                .creationDate(spsCommandLogResponse.getCreationDate())
                .updateDate(spsCommandLogResponse.getCreationDate())
                .responseRawData(safeRawData(spsCommandLogResponse.getResponseRawData()))
                .responseIv(String.valueOf(spsCommandLogResponse.getResponseIv()));
    }

	/**
	 * Returns null for a null request instead of the text that String.valueOf would produce.
	 */
	private String safeId(SpsCommandLogRequest spsCommandLogRequest) {
		return spsCommandLogRequest != null ? String.valueOf(spsCommandLogRequest.getId()) : null;
	}

	/**
	 * ArrayUtils.toPrimitive returns null for a null array, so missing data stays null;
	 * Hex.encodeHex writes two lowercase digits per byte, so the bytes 0x0A and 0xFF become 0aff
	 * and an empty array becomes an empty string.
	 */
	private String safeRawData(Byte[] rawData) {
		byte[] bytes = ArrayUtils.toPrimitive(rawData);
		if (bytes == null) {
			return null;
		}
		return new String(Hex.encodeHex(bytes));
	}
}
