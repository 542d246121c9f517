/*
 * Reads and deletes daily telemetry records through DailyTelemetryRepository and converts them to
 * DTOs. Each public method checks its string id, page size or dates with LmsPreconditions before
 * querying. Found entities are converted by two toDto/toDtoList pairs: one for Daily records, and
 * one for the data packets each record holds. A single record that is not found raises an
 * OBJECT_NOT_FOUND LmsException. The class-level @Transactional runs each public method in a
 * Spring transaction.
 */
package com.mivaza.blogic.device.telemetry;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.mivaza.api.client.model.device.telemetry.DailyTelemetryDataPacketDto;
import com.mivaza.api.client.model.device.telemetry.DailyTelemetryDto;
import com.mivaza.api.client.model.device.telemetry.DailyTelemetryDtoList;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.telemetry.daily.Daily;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryDataPacket;
import com.mivaza.dal.dao.model.telemetry.daily.DailyTelemetryRepository;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.spi.resource.Singleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service(value = "lms-blogic-telemetry-daily-service")
@Transactional
public class DailyTelemetryService extends ApplicationService {

	private static final Logger logger = LoggerFactory
			.getLogger(DailyTelemetryService.class);

	@Autowired
	private DailyTelemetryRepository dailyTelemetryRepository;

	@Context
	private HttpContext httpContext;

	public DailyTelemetryDto getRecord(String id) {
		// The id must parse as a long. Otherwise the precondition reports INVALID_PARAMETER for
		// "entity id" and the repository is never called.
		Long recordId = LmsPreconditions
				.checkStringAsLongId(
						id,
						new LMSStatusDef(LMSStatus.INVALID_PARAMETER,
								"entity id", id), "entity id");

		Daily daily = dailyTelemetryRepository.getEntityById(recordId);

		// A missing record is reported as OBJECT_NOT_FOUND with the localized telemetry type name
		// and the id that was looked up, instead of returning null.
		if (daily == null) {
			String localizedType = MessageFormatter.formatMessage(
					LocalizedMessageKey.TYPE_TELEMETRY);
			throw new LmsException(
					new LocalizedMessageDef(
							LocalizedMessageKey.ERROR_REASON_NOT_FOUND,
							localizedType, "id", id),
					new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND,
							localizedType));
		}
		return toDto(daily);
	}

	public void deleteRecord(String id) {
		logger.debug("Deleting Daily record with ID=" + id);

		Long recordId = LmsPreconditions
				.checkStringAsLongId(
						id,
						new LMSStatusDef(LMSStatus.INVALID_PARAMETER,
								"entity id", id), "entity id");

		dailyTelemetryRepository.deleteById(recordId);

		logger.debug("Daily Telemetry record with ID:{} has been deleted", id);
	}

	/**
	 * Get telemetry with given jobId
	 */
	public DailyTelemetryDto getRecordByJobId(long jobId) {
		// jobId is already a long, so unlike getRecord there is no parse check. A missing record
		// gives the same not-found error, keyed by "jobId".
		Daily daily = dailyTelemetryRepository.getEntityByJobId(jobId);

		if (daily == null) {
			String localizedType = MessageFormatter.formatMessage(
					LocalizedMessageKey.TYPE_TELEMETRY);
			throw new LmsException(new LocalizedMessageDef(
					LocalizedMessageKey.ERROR_REASON_NOT_FOUND,
					localizedType, "jobId", jobId), new LMSStatusDef(
					LMSStatus.OBJECT_NOT_FOUND, localizedType));
		}
		return toDto(daily);
	}

	public DailyTelemetryDtoList listRecords() {
		// No page size or filter is applied here, unlike the per-unit queries below.
		return toDtoList(dailyTelemetryRepository.getEntitiesList());
	}

	/**
	 * List records for given Unit
	 */
	public DailyTelemetryDtoList getListBySpsId(String spsIdStr, int pageSize) {
		// The id and the page size are both validated before the query, and the page size is
		// passed on to the repository unchanged.
		long spsId = validateSpsIdAndPageSize(spsIdStr, pageSize);

		List<Daily> entitiesListByUnitId = dailyTelemetryRepository.getEntitiesListByUnitId(
				spsId, pageSize);

		return toDtoList(entitiesListByUnitId);
	}

	public DailyTelemetryDtoList getListBySpsIdAndDateRange(String spsIdStr,
			Integer pageSize, Date dateStart, Date dateEnd) {
		long spsId = validateSpsIdAndPageSize(spsIdStr, pageSize);
		// The two checks together accept three cases: no dates, a start date only, or both dates
		// with start not after end. An end date without a start date is rejected.
		validateDateRange(dateStart, dateEnd);
		validateDateArgs(dateStart, dateEnd);

		// If only a start date is given, the end defaults to the current time. With neither date,
		// both stay null and reach the repository as they are.
		dateEnd = dateStart != null && dateEnd == null ? new Date() : dateEnd;

		List<Daily> entitiesListByUnitId = dailyTelemetryRepository
				.getEntitiesListByUnitIdAndDateRange(spsId, dateStart, dateEnd,
						pageSize);
		return toDtoList(entitiesListByUnitId);
	}

	/**
	 * Rejects an end date given without a start date, and reports the null start date as the bad
	 * parameter.
	 */
	private void validateDateArgs(Date dateStart, Date dateEnd) {
		boolean isInvalidPartialDateArgs = dateEnd != null && dateStart == null; //either provide only start date or both dates
		LmsPreconditions.checkArgument(!isInvalidPartialDateArgs,
				new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "start date",
						dateStart), new LocalizedMessageDef(
						LocalizedMessageKey.INVALID_PARAMETER, "start date",
						dateStart));
	}

	private void validateDateRange(Date dateStart, Date dateEnd) {

		boolean isValidDateArgs = dateEnd != null && dateStart != null;
		// Only the presence of both dates is tested here. Ordering is checked below, so
		// isValidDateArgs is always true on the next line.
		if (!isValidDateArgs) { // use as condition --> partial date arguments are handled elsewhere
			return;
		}
		boolean isValidDateRange = isValidDateArgs && dateStart.compareTo(dateEnd) <= 0; //check start date earlier OR equals end date
		LmsPreconditions.checkArgument(isValidDateRange, new LMSStatusDef(
				LMSStatus.INVALID_PARAMETER, "date range", dateStart, dateEnd),
				new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER,
						"date range", dateStart, dateEnd));
	}

	public DailyTelemetryDtoList getListBySpsIdAndCreationDate(
			String spsIdStr, Integer pageSize, Date createdAt) {
		// Besides the id and page size, a non-null creation date is required. It is passed
		// unchanged to the repository's creation-date query.
		long spsId = validateSpsIdAndPageSize(spsIdStr, pageSize);
		LmsPreconditions.checkNotNull(createdAt, new LMSStatusDef(
				LMSStatus.INVALID_PARAMETER, "date", createdAt),
				new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER,
						"date", createdAt));

		List<Daily> entitiesListByUnitId = dailyTelemetryRepository
				.getEntitiesListByUnitIdAndRecordCreationDate(spsId,
						createdAt, pageSize);
		return toDtoList(entitiesListByUnitId);
	}

	/**
	 * Copies each listed entity field into the DTO builder, including the data packets through the
	 * packet toDtoList overload. Both charging status setters receive the same getChargingStatus
	 * value. The burst flag is derived from the security token by ProtocolHelper.isSelfInvokeIv.
	 * daily.getUnit() must be non-null, or building the DTO throws NullPointerException.
	 */
	private DailyTelemetryDto toDto(Daily daily) {

		DailyTelemetryDto.DailyDtoBuilder dtoBuilder = new DailyTelemetryDto.DailyDtoBuilder()
				.setId(Long.toString(daily.getId()))
				.setTelemetryTimeStamp(daily.getTelemetryTimeStamp())
				.setCreditMinutes(daily.getCreditMinutes())
				.setOnTime(daily.getOnTime())
				.setStandbyTime(daily.getStandbyTime())
				.setNoReceptionTime(daily.getNoReceptionTime())
				.setCriticalEventsCount(daily.getCriticalEventsCounter())
				.setKeyPressCount(daily.getKeyPressCounter())
				.setAverageCellularReception(
						daily.getAverageCellularReception())
				.setCellularReceptionChangesSum(
						daily.getCellularReceptionChangesSum())
				.setMaxTemperature(daily.getMaxTemperature())
				.setChargingStatusDischarged(daily.getChargingStatus())
				.setChargingStatusFull(daily.getChargingStatus())
				.setMaxCurrentPanel(daily.getMaxCurrentPanel())
				.setMaxCurrentLoad(daily.getMaxCurrentLoad())
				.setMaxCurrentBattery(daily.getMaxCurrentBattery())
				.setMaxVoltPanel(daily.getMaxVoltPanel())
				.setMaxVoltLoad(daily.getMaxVoltLoad())
				.setMaxVoltBattery(daily.getMaxVoltBattery())
				.setBatteryCycles(daily.getBatteryCycles())
				.setStateOfHealth(daily.getStateOfHealth())
				.setNumberOfSmsReceived(daily.getNumberOfSmsReceived())
				.setDataPackets(toDtoList(daily.getDataPackets()))

				.setSecurityToken(daily.getSecurityToken())
				.setCreationDate(daily.getCreationDate())
				.setSpsId(daily.getUnit().getId())
				.setIsBurst(ProtocolHelper.isSelfInvokeIv(daily.getSecurityToken()));

		Job job = daily.getJob();
		// A record without a job gets a null job id instead of dereferencing a null Job.
		dtoBuilder.setJobId(job != null ? job.getId() : null);

		return dtoBuilder.createDailyDto();
	}

	private DailyTelemetryDtoList toDtoList(List<Daily> daoList) {

		// Guava's Lists.transform returns a lazy view. toDto runs when an element is read, not
		// here, so conversion errors surface during iteration, and each read converts the element
		// again.
		List<DailyTelemetryDto> dtoList = Lists.transform(daoList,
				new Function<Daily, DailyTelemetryDto>() {

					@Override
					@Nullable
					public DailyTelemetryDto apply(@Nullable Daily input) {
						return toDto(input);
					}
				});

		return new DailyTelemetryDtoList(dtoList);
	}

	private long validateSpsIdAndPageSize(String spsIdStr, Integer pageSize) {
		long spsId = LmsPreconditions
				.checkStringAsLongId(
						spsIdStr,
						new LMSStatusDef(LMSStatus.INVALID_PARAMETER,
								"entity id", spsIdStr), "entity id");

		// Accepts page sizes 1 through 99, so 0 and 100 are both rejected as INVALID_PARAMETER. A
		// null pageSize throws NullPointerException on unboxing before the check can report it.
		LmsPreconditions.checkArgument(pageSize >= 1 && pageSize < 100,
				new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "page size",
						pageSize), new LocalizedMessageDef(
						LocalizedMessageKey.INVALID_PARAMETER,
						"page size", pageSize));
		return spsId;
	}
	
	private List<DailyTelemetryDataPacketDto> toDtoList(Set<DailyTelemetryDataPacket> daoList) {

		// The set is copied into an ArrayList so it can be transformed as a list. Element order
		// follows the set's iteration order, and the result is again a lazy view over that copy.
		return Lists.transform(
				new ArrayList<>(daoList),
				new Function<DailyTelemetryDataPacket, DailyTelemetryDataPacketDto>() {
					@Override
					@Nullable
					public DailyTelemetryDataPacketDto apply(
							@Nullable DailyTelemetryDataPacket input) {
						return toDto(input);
					}
				});
	}

	private DailyTelemetryDataPacketDto toDto(DailyTelemetryDataPacket daily) {
		DailyTelemetryDataPacketDto.DailyTelemetryDataPacketDtoBuilder dtoBuilder = new DailyTelemetryDataPacketDto.DailyTelemetryDataPacketDtoBuilder();
		// The packet DTO carries the state of charge, both power figures, the partial-data flag
		// and the start and end times. It has no id or link back to its Daily record.
		dtoBuilder
			.setStateOfCharge(daily.getStateOfCharge())
			.setUserLoadPower(daily.getUserLoadPower())
			.setPanelGeneratedPower(daily.getPanelGeneratedPower())
			.setIsPartialData(daily.isPartialData())
			.setStartTime(daily.getStartTime())
			.setEndTime(daily.getEndTime());

		return dtoBuilder.createDailyTelemetryDataPacketDto();
	}

}
