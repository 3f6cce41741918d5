/*
 * Integration tests for the receiver's north-bound endpoints against a live database and Redis,
 * driven either by MockMvc HTTP posts or by calling the controller directly. Data pushes are
 * checked for one history row per point in a monthly table and a realtime cache entry. Alarm
 * pushes and syncs are checked for changes to nx_alarm rows and for messages republished on Redis
 * channels prefixed with platform.type. Every test but the publish test uses random serial numbers
 * or point guids, so its rows cannot be confused with rows from earlier runs.
 */
package com.brademex.receiver.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.util.IdUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brademex.receiver.model.ApiResponse;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
public class ReceiverControllerTest
{
    /**
     * Whole seconds, because the pushed timestamps are epoch seconds; occur is that same instant
     * in the JVM default zone, and the expected Timestamps and formatted strings are all built
     * from it.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private final LocalDateTime occur = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), ZoneId.systemDefault());

    /**
     * Used as the middle of the monthly table name, as the expected system_type column and as the
     * prefix of both alarm channels.
     */
    @Value("${platform.type}")
    private String systemType;

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ReceiverController controller;

    @Autowired
    private DruidDataSource dataSource;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RedisConnectionFactory connectionFactory;

    /**
     * Returns the raw response text, so callers compare exact JSON including key order.
     */
    private String push(String path, String body) throws Exception
    {
        return mvc.perform(post("/north/" + path).contentType(MediaType.APPLICATION_JSON).content(body))
            .andReturn().getResponse().getContentAsString();
    }

    /**
     * Hutool's get returns the first matching row, or null if none matches.
     */
    private Entity alarm(String serialNo) throws Exception
    {
        return Db.use(dataSource).get(Entity.create("nx_alarm").set("serial_no", serialNo));
    }

    @Test
    public void dataPushStoresHistoryAndRealtimeOncePerIntervalAndNeedsData() throws Exception
    {
        // The name ends with occur's four-digit year and two-digit month joined by an underscore,
        // giving one table per month.
        String table = "nx_data_" + systemType + "_" + occur.format(DateTimeFormatter.ofPattern("yyyy_MM"));
        // Creates the month's table from the template's columns in case no push has created it
        // yet.
        Db.use(dataSource).execute("CREATE TABLE IF NOT EXISTS " + table + " LIKE nx_data_template");
        // Fresh guids make the counts below see only rows written by this test.
        String p1 = IdUtil.fastSimpleUUID();
        String p2 = IdUtil.fastSimpleUUID();
        String body = "{\"version\":\"1.0\",\"data\":{\"strategy_id\":1,\"devices\":[{\"guid\":\"d1\",\"points\":["
            + "{\"guid\":\"" + p1 + "\",\"tag\":\"temp\",\"value\":\"21.5\",\"timestamp\":" + now + "},"
            + "{\"guid\":\"" + p2 + "\",\"tag\":\"hum\",\"value\":\"40\",\"timestamp\":" + now + "}]}]}}";

        assertEquals("{\"error_code\":0,\"error_msg\":\"success\"}", push("online_data_strategy_push", body));
        // Same body and same timestamp twice; the counts of 1 below show the second push adds no
        // history rows.
        assertEquals("{\"error_code\":0,\"error_msg\":\"success\"}", push("online_data_strategy_push", body));

        String sql = "select count(*) from " + table + " where point_guid = ?";
        assertEquals(1, Db.use(dataSource).queryNumber(sql, p1).intValue());
        assertEquals(1, Db.use(dataSource).queryNumber(sql, p2).intValue());
        Entity row = Db.use(dataSource).queryOne("select * from " + table + " where point_guid = ?", p1);
        assertEquals("temp", row.getStr("tag"));
        assertEquals("21.5", row.getStr("value"));
        // The stored time must equal the epoch seconds read in the default zone.
        assertEquals(Timestamp.valueOf(occur), row.get("timestamp"));
        // The realtime entry is JSON text under a per-point key, holding the latest value and a
        // timestamp formatted as yyyy-MM-dd HH:mm:ss.
        JSONObject realtime = JSON.parseObject(redis.opsForValue().get("cache:realtimeData:" + p2));
        assertEquals("40", realtime.getString("value"));
        assertEquals(occur.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), realtime.getString("timestamp"));

        // A body with no data object must be rejected with error code 4; only the code is checked.
        assertEquals(4, JSON.parseObject(push("online_data_strategy_push", "{\"version\":\"1.0\"}")).getIntValue("error_code"));
    }

    @Test
    public void alarmPushAndSyncArePublished() throws Exception
    {
        // Each delivery is stored as "channel body"; poll waits up to five seconds and returns
        // null if nothing arrives, which fails the assertion.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.addMessageListener((message, pattern) -> received.add(new String(message.getChannel()) + " " + new String(message.getBody())),
            List.of(new ChannelTopic(systemType + "_online_alarm_push"), new ChannelTopic(systemType + "_online_alarm_sync")));
        // The container is built outside Spring, so afterPropertiesSet and start must be called by
        // hand before the subscriptions work; destroy in the finally block stops it even when an
        // assertion fails.
        container.afterPropertiesSet();
        container.start();
        try
        {
            String alarms = "[{\"serial_no\":\"s1\",\"guid\":\"p1\",\"msg_type\":1,\"time\":" + now + "}]";
            String data = "{\"msg_type\":3,\"by\":\"operator\",\"timestamp\":" + now + ",\"alarms\":[{\"serial_no\":\"s1\",\"description\":\"seen\"}]}";
            assertEquals("{\"error_code\":0,\"error_msg\":\"success\"}", push("online_alarm_push", "{\"data\":{\"alarms\":" + alarms + "}}"));
            // The published body must be the alarms array exactly as sent, not the whole request.
            assertEquals(systemType + "_online_alarm_push " + alarms, received.poll(5, TimeUnit.SECONDS));
            // The sync reply is not checked here; only the published message is.
            push("online_alarm_sync", "{\"data\":" + data + "}");
            // For sync, the whole data object is published rather than just its alarms.
            assertEquals(systemType + "_online_alarm_sync " + data, received.poll(5, TimeUnit.SECONDS));
        }
        finally
        {
            container.destroy();
        }
    }

    @Test
    public void alarmPushInsertsThenRecovers() throws Exception
    {
        String serialNo = IdUtil.fastSimpleUUID();
        // Called directly with a parsed JSONObject, bypassing HTTP and the JSON writing of the
        // reply.
        ApiResponse res = controller.alarmPush(JSON.parseObject("{\"data\":{\"alarms\":[{\"serial_no\":\"" + serialNo
            + "\",\"guid\":\"p1\",\"msg_type\":1,\"time\":" + now + ",\"snapshot\":\"90\",\"content\":\"high\","
            + "\"suggestion\":\"check\",\"alarm_level\":2,\"alarm_type\":5}]}}"));
        assertEquals(0, res.getError_code());
        Entity row = alarm(serialNo);
        assertEquals(systemType, row.getStr("system_type"));
        assertEquals("p1", row.getStr("point_guid"));
        // msg_type 1 opens the alarm: start_time comes from the time field, and end_time stays
        // null until a recovery arrives.
        assertEquals(Timestamp.valueOf(occur), row.get("start_time"));
        assertEquals("90", row.getStr("snapshot"));
        assertEquals("check", row.getStr("suggestion"));
        assertEquals(2, row.getInt("alarm_level"));
        assertEquals(5, row.getInt("alarm_type"));
        assertNull(row.get("end_time"));

        // A msg_type 2 with the same serial number, sixty seconds later, updates the same row
        // instead of adding one.
        res = controller.alarmPush(JSON.parseObject("{\"data\":{\"alarms\":[{\"serial_no\":\"" + serialNo
            + "\",\"guid\":\"p1\",\"msg_type\":2,\"time\":" + (now + 60) + ",\"snapshot\":\"20\",\"content\":\"normal\"}]}}"));
        assertEquals(0, res.getError_code());
        row = alarm(serialNo);
        assertEquals(2, row.getInt("msg_type"));
        assertEquals("normal", row.getStr("content"));
        // On recovery the pushed snapshot lands in recover_snapshot, and content is overwritten
        // with the new text.
        assertEquals("20", row.getStr("recover_snapshot"));
        assertEquals(Timestamp.valueOf(occur.plusSeconds(60)), row.get("end_time"));

        // An unknown msg_type 9 must return 108 and leave the row's msg_type at 2.
        res = controller.alarmPush(JSON.parseObject("{\"data\":{\"alarms\":[{\"serial_no\":\"" + serialNo + "\",\"msg_type\":9,\"time\":" + now + "}]}}"));
        assertEquals(108, res.getError_code());
        assertEquals(2, alarm(serialNo).getInt("msg_type"));
    }

    @Test
    public void alarmSyncConfirmsRemovesAndRejectsOtherTypes() throws Exception
    {
        String serialNo = IdUtil.fastSimpleUUID();
        controller.alarmPush(JSON.parseObject("{\"data\":{\"alarms\":[{\"serial_no\":\"" + serialNo + "\",\"guid\":\"p1\",\"msg_type\":1,\"time\":" + now + "}]}}"));
        // Placeholders, in order: msg_type, by, timestamp in epoch seconds and description.
        String sync = "{\"data\":{\"msg_type\":%d,\"by\":\"%s\",\"timestamp\":%d,\"alarms\":[{\"serial_no\":\"" + serialNo + "\",\"description\":\"%s\"}]}}";

        // msg_type 3 confirms the alarm and fills only the confirm_* columns.
        assertEquals(0, controller.alarmSync(JSON.parseObject(String.format(sync, 3, "alice", now, "seen"))).getError_code());
        Entity row = alarm(serialNo);
        assertEquals(3, row.getInt("msg_type"));
        assertEquals("alice", row.getStr("confirm_by"));
        assertEquals(Timestamp.valueOf(occur), row.get("confirm_time"));
        assertEquals("seen", row.getStr("confirm_description"));
        assertNull(row.get("remove_by"));

        // msg_type 4 removes the alarm sixty seconds later; the remove_* columns are filled and
        // the earlier confirm_by is kept.
        assertEquals(0, controller.alarmSync(JSON.parseObject(String.format(sync, 4, "bob", now + 60, "gone"))).getError_code());
        row = alarm(serialNo);
        assertEquals(4, row.getInt("msg_type"));
        assertEquals("bob", row.getStr("remove_by"));
        assertEquals(Timestamp.valueOf(occur.plusSeconds(60)), row.get("remove_time"));
        assertEquals("gone", row.getStr("remove_description"));
        assertEquals("alice", row.getStr("confirm_by"));

        // Any other type, here 5, must be rejected with code 108 and this exact message, leaving
        // the removed state untouched.
        ApiResponse res = controller.alarmSync(JSON.parseObject(String.format(sync, 5, "carol", now, "other")));
        assertEquals(108, res.getError_code());
        assertEquals("msg_type does not exist", res.getError_msg());
        assertEquals(4, alarm(serialNo).getInt("msg_type"));
        assertEquals("bob", alarm(serialNo).getStr("remove_by"));
    }
}
