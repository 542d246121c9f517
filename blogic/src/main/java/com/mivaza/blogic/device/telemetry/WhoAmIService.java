/*
 * Serves stored WhoAmI telemetry records as DTOs, looking them up by numeric id, by job id, as a
 * full list, or as a page for one SPS unit, and deletes them by id. String ids are parsed and
 * checked through LmsPreconditions first, so malformed input fails with INVALID_PARAMETER before
 * any repository call. A missing record raises an LmsException carrying OBJECT_NOT_FOUND and a
 * localized telemetry type name. Every read path ends in toDto, directly or through toDtoList, so
 * the entity-to-DTO mapping lives in one place. The class-level Transactional annotation runs each
 * public method in a transaction.
 */
package com.mivaza.blogic.device.telemetry;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.mivaza.api.client.model.device.telemetry.WhoAmIDto;
import com.mivaza.api.client.model.device.telemetry.WhoAmIDtoList;
import com.mivaza.blogic.common.ApplicationService;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.common.validation.LmsPreconditions;
import com.mivaza.dal.dao.model.management.Job;
import com.mivaza.dal.dao.model.telemetry.WhoAmI;
import com.mivaza.dal.dao.model.telemetry.WhoAmIRepository;
import com.mivaza.messaging.sps.protocol.utils.ProtocolHelper;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.spi.resource.Singleton;

import java.util.List;

import javax.annotation.Nullable;
import javax.ws.rs.core.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Singleton
@Service("lms-blogic-telemetry-whoami-service")
@Transactional
public class WhoAmIService extends ApplicationService {

    private static final Logger logger = LoggerFactory.getLogger(WhoAmIService.class);

    @Autowired
    private WhoAmIRepository whoAmIRepository;

    @Context
    private HttpContext httpContext;

    /**
     * Parses id to a Long, so "42" gives 42 and "abc" throws INVALID_PARAMETER. It then loads the
     * entity, and a null result becomes an OBJECT_NOT_FOUND LmsException that names the id.
     */
    public WhoAmIDto getRecord(String id) {
        Long recordId = LmsPreconditions.checkStringAsLongId(id,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "entity id", id), "entity id");

        WhoAmI whoAmI = whoAmIRepository.getEntityById(recordId);
        if (whoAmI == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_TELEMETRY);
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "id", id),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }

        return toDto(whoAmI);
    }

    public void deleteRecord(String id) {
        // The id is logged before validation, so an invalid id still shows up in the debug log
        // before parsing rejects it.
        logger.debug("Deleting WhoAmI record with ID=" + id);

        Long recordId = LmsPreconditions.checkStringAsLongId(id,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "entity id", id), "entity id");

        whoAmIRepository.deleteById(recordId);

        logger.debug("WhoAmI record with ID:{} has been deleted", id);
    }

    /**
     * Get WhoAmI record by jobId.
     * Throws an LmsException if no record is found.
     *
     * @param jobId job id
     * @return WhoAmIDto
     */
    public WhoAmIDto getRecordByJobId(long jobId) {
        // The job id arrives already numeric, so there is no parsing step here, and the not-found
        // error reports the field as "jobId" rather than "id".
        WhoAmI whoAmI = whoAmIRepository.getEntityByJobId(jobId);
        if (whoAmI == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_TELEMETRY);
            throw new LmsException(
                    new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "jobId", jobId),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
        return toDto(whoAmI);
    }

    public WhoAmIDtoList listRecords() {
        return toDtoList(whoAmIRepository.getEntitiesList());
    }

    /**
     * The SPS id is parsed with the same rule as record ids and then used as the unit id for the
     * repository query.
     */
    public WhoAmIDtoList getListBySpsId(String spsId, int pageSize) {
        long spsIdParsed = LmsPreconditions.checkStringAsLongId(spsId,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "entity id", spsId), "entity id");

        // Page sizes from 1 to 99 inclusive pass; 0 and 100 both fail with INVALID_PARAMETER.
        LmsPreconditions.checkArgument(pageSize >= 1 && pageSize < 100,
                new LMSStatusDef(LMSStatus.INVALID_PARAMETER, "page size", pageSize),
                new LocalizedMessageDef(LocalizedMessageKey.INVALID_PARAMETER, "page size", pageSize));

        List<WhoAmI> entitiesListByUnitId = whoAmIRepository.getEntitiesListByUnitId(spsIdParsed, pageSize);

        return toDtoList(entitiesListByUnitId);
    }

    /**
     * The DTO id is the numeric id as a string, and spsId comes from the owning unit. The entity's
     * messageIv is exposed as messageId, and isBurst is derived from that IV through
     * ProtocolHelper rather than stored.
     */
    private WhoAmIDto toDto(WhoAmI whoAmI) {
        final WhoAmIDto.WhoAmIDtoBuilder dtoBuilder = new WhoAmIDto.WhoAmIDtoBuilder()
                .setId(Long.toString(whoAmI.getId()))
                .setIccid(whoAmI.getIccid())
                .setMsisdn(whoAmI.getMsisdn())
                .setGatewayId(whoAmI.getGatewayId())
                .setPanelId(whoAmI.getPanelId())
                .setBatteryId(whoAmI.getBatteryId())
                .setIduHwVersion(whoAmI.getIduHwVersion())
                .setIduSwVersion(whoAmI.getIduSwVersion())
                .setPanelVersion(whoAmI.getPanelVersion())
                .setBatteryVersion(whoAmI.getBatteryVersion())
                .setSoc(whoAmI.getSoc())
                .setLac(whoAmI.getLac())
                .setCellId(whoAmI.getCellId())
                .setRssi(whoAmI.getRssi())
                .setNumberOfSmsReceivedFromReset(whoAmI.getNumberOfSmsReceivedSinceReset())
                .setOperationMode(whoAmI.getOperationMode())
                .setMessageId(whoAmI.getMessageIv())
                .setCreationDate(whoAmI.getCreationDate())
                .setSpsId(whoAmI.getUnit().getId())
                .setIsBurst(ProtocolHelper.isSelfInvokeIv(whoAmI.getMessageIv()));

        // A record need not belong to a job; a null job yields a null jobId instead of an
        // exception.
        Job job = whoAmI.getJob();
        dtoBuilder.setJobId(job != null ? job.getId() : null);
        return dtoBuilder.createWhoAmIDto();
    }

    private WhoAmIDtoList toDtoList(List<WhoAmI> whoAmIList) {
        // Guava's Lists.transform returns a lazy view, so toDto runs each time an element is read
        // rather than once here. The list handed to WhoAmIDtoList is that view over the repository
        // list.
        List<WhoAmIDto> whoAmIDtos = Lists.transform(whoAmIList, new Function<WhoAmI, WhoAmIDto>() {
            @Override
            @Nullable
            public WhoAmIDto apply(@Nullable WhoAmI input) {
                return toDto(input);
            }
        });

        return new WhoAmIDtoList(whoAmIDtos);
    }
}
