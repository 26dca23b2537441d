package com.talvero.common.support.realtime;

import java.util.List;
import java.util.function.BiFunction;

/**
 * 实时消息发布接口
 */
public interface RealtimePublisher {

    /**
     * 向订阅了 topic 的连接广播消息
     */
    void broadcast(String topic, String type, Object payload);

    /**
     * 分批向用户推送消息；loadRecipients 按 (afterUserId, limit) 返回下一页用户 ID
     */
    void sendBatches(String type, Object payload, BiFunction<String, Integer, List<String>> loadRecipients);
}
