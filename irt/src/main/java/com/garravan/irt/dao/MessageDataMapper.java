/*
 * MyBatis mapper for message data that is read by id list, inserted, updated and bulk deleted;
 * flush runs the statements a batch executor has queued.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MessageData;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageDataMapper {

    List<MessageData> selectByIds(List<String> messageDataIds);
    int insert(MessageData messageData);
    int update(MessageData messageData);
    int deleteByIds(List<String> messageDataIds);

    @Flush
    List flush();
}
