/*
 * Exposes stored SPS unit states as DTOs, either as a list optionally filtered by FOTA status and
 * serial number or as one record looked up by numeric id. Both paths read from SpsStateRepository
 * and convert each entity field by field through the single-entity toDto, which writes enum fields
 * as their constant names.
 */
package com.mivaza.blogic.device;

import com.google.common.base.Optional;
import com.mivaza.api.client.model.device.SpsStateDto;
import com.mivaza.api.client.model.device.SpsStateDtoList;
import com.mivaza.common.localization.LMSStatus;
import com.mivaza.common.localization.LMSStatusDef;
import com.mivaza.common.localization.LocalizedMessageDef;
import com.mivaza.common.localization.LocalizedMessageKey;
import com.mivaza.common.localization.MessageFormatter;
import com.mivaza.common.validation.LmsException;
import com.mivaza.dal.dao.model.device.SpsState;
import com.mivaza.dal.dao.model.device.SpsStateRepository;
import com.mivaza.foundations.messaging.FotaStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("lms-SpsState-service")
@Transactional
public class SpsStateService {

    private static final Logger logger = LoggerFactory.getLogger(SpsStateService.class);

    @Autowired
    private SpsStateRepository spsStateRepository;

    /**
     * Null filters become absent Optionals, which the repository receives as unset filters, and
     * the returned list keeps the repository's order; the count is logged before conversion.
     */
    public SpsStateDtoList listSpsStates(@Nullable FotaStatus fotaStatus,
                                         @Nullable String serialNumber) {
        logger.info("Getting all units states");
        Optional<FotaStatus> fotaStatusOptional = Optional.fromNullable(fotaStatus);
        Optional<String> serialNumberOptional = Optional.fromNullable(serialNumber);
        List<SpsState> spsStates = spsStateRepository.listSpsState(fotaStatusOptional,serialNumberOptional);
        logger.info("got {} result from query", spsStates.size());
        return toDto(spsStates.iterator());
    }

    /**
     * The id is parsed with Long.parseLong, so null or non-numeric text throws
     * NumberFormatException before any lookup, while a valid id with no stored record raises
     * OBJECT_NOT_FOUND carrying the localized state type name and the id as given.
     */
    public SpsStateDto getUnitState(String id) {
        logger.info("Getting unit(id:{})", id);
        SpsState spsState = spsStateRepository.get(Long.parseLong(id));
        if (spsState == null) {
            String localizedType = MessageFormatter.formatMessage(LocalizedMessageKey.TYPE_SPS_STATE);
            throw new LmsException(new LocalizedMessageDef(LocalizedMessageKey.ERROR_REASON_NOT_FOUND, localizedType, "id", id),
                    new LMSStatusDef(LMSStatus.OBJECT_NOT_FOUND, localizedType));
        }
        logger.debug("Returning a entity with ID:{}", id);
        return toDto(spsState);
    }

    /**
     * Encryption mode, FOTA status and FOTA error message are written through name(), so each must
     * be non-null on the entity; the id is written as decimal text, and the other fields are
     * copied as they are.
     */
    private SpsStateDto toDto(SpsState spsState) {
        return SpsStateDto.builder().setId(Long.toString(spsState.getId()))
                .setCreationDate(spsState.getCreationDate())
                .setTimeDiff(spsState.getTimeDiff())
                .setUpdateDate(spsState.getUpdateDate())
                .setSerialNumber(spsState.getSerialNumber())
                .setEncryptionMode(spsState.getEncryptionMode().name())
                .setFotaStatus(spsState.getFotaStatus().name())
                .setIv(spsState.getIV())
                .setFotaStatusMsg(spsState.getFotaErrorMessage().name())
                .build();
    }

    /**
     * Consumes the iterator once, preserving order; an empty iterator yields a list DTO with no
     * entries.
     */
    private SpsStateDtoList toDto(Iterator<SpsState> spsStates) {
        List<SpsStateDto> spsStateDtos = new ArrayList<>();
        while (spsStates.hasNext()) {
            spsStateDtos.add(toDto(spsStates.next()));
        }
        return new SpsStateDtoList(spsStateDtos);
    }


}
