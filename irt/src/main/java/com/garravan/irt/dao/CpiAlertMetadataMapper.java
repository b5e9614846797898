/*
 * MyBatis mapper for CPI alert metadata and its custom headers; an existence check on consumer id,
 * message id and alert time can be run before insert.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiAlertMetadataMapper {

    CpiAlertMetadata getById(String id);
    boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(
        String consumerId,
        String messageId,
        Date alertTime
    );
    List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria criteria);
    int insert(CpiAlertMetadata cpiAlertMetadata);
    int deleteByIds(List<String> cpiAlertMetadataIds);
    int deleteByAlertIds(List<String> alertIds);
    /**
     * Returns void, so unlike insert it reports no affected row count.
     */
    void insertCpiCustomHeader(CpiCustomHeader cpiCustomHeader);
}
