/*
 * Receives telemetry and alarm payloads by HTTP POST under /north/ and routes them to monthly SQL
 * tables, Redis keys and Redis pub/sub channels. dataPush batches point readings into a table
 * chosen by each reading's month. Two static timed caches, built at startup by initTimeCache,
 * limit each point guid to one database write per history interval and one Redis write per
 * realtime interval. The two mapped alarm endpoints only republish the payload on channels named
 * after the platform type, while alarmPush and alarmSync write nx_alarm rows keyed by serial
 * number and platform type. Every handler reports failures through the returned ApiResponse and
 * closes its JDBC resources in a finally block.
 */
package com.brademex.receiver.controller;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brademex.receiver.model.ApiResponse;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/north/")
public class ReceiverController
{
    /**
     * Must give the same yyyy_MM text as the DateUtil format in dataPush, because a reading's
     * month string is compared with otherMonth to pick its table.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy_MM");
    /**
     * Formats the readable time stored in each realtime Redis value.
     */
    private static final DateTimeFormatter DATE_TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Platform type, used in the data table prefix, the Redis channel names and the system_type
     * column of alarm rows.
     */
    @Value("${platform.type}")
    private String systemType;

    @Autowired
    private DruidDataSource dataSource;

    /**
     * Expiry for HISTORY_DATA_CACHE; it is parsed with Long.valueOf at startup, so a non-numeric
     * value stops bean creation.
     */
    @Value("${data.history.interval}")
    private String historyInterval;

    /**
     * Expiry for REALTIME_DATA_CACHE, parsed the same way.
     */
    @Value("${data.realtime.interval}")
    private String realTimeInterval;

    /**
     * Static, so all requests share them; keyed by point guid, a live entry means the point was
     * already handled within the interval and is skipped.
     */
    private static TimedCache<String, Long> HISTORY_DATA_CACHE;
    private static TimedCache<String, String> REALTIME_DATA_CACHE;

    /**
     * Runs after injection, so the interval fields are already set; it must finish before any
     * dataPush call dereferences the caches.
     */
    @PostConstruct
    public void initTimeCache()
    {
        HISTORY_DATA_CACHE = CacheUtil.newTimedCache(Long.valueOf(historyInterval));
        REALTIME_DATA_CACHE = CacheUtil.newTimedCache(Long.valueOf(realTimeInterval));
    }

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Expects data.devices[].points[] with guid, tag, value and an epoch-second timestamp; all
     * inserts of one request share a single transaction.
     */
    @PostMapping(value="online_data_strategy_push")
    public ApiResponse dataPush(@RequestBody JSONObject req)
    {
        ApiResponse res = new ApiResponse();

        // The target table is this prefix plus a yyyy_MM suffix, giving nx_data_<type>_<yyyy_MM>.
        String tablePrefix = "nx_data_" + systemType + "_";

        Date now = new Date();
        String curMonth = DateUtil.format(now, "yyyy_MM");
        // Gates the second table: only on the first or last day of a month is otherMonth set to a
        // neighbouring month.
        boolean isMonthBeginOrEnd = DateUtil.isLastDayOfMonth(now) || DateUtil.dayOfMonth(now) == 1;

        String sqlCurMonth = "insert into " + tablePrefix + curMonth + "(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);";
        String sqlOtherMonth = null;
        String otherMonth = null;
        // On the last day, readings already stamped in the next month go to that month's table.
        if(DateUtil.isLastDayOfMonth(now))
        {
            otherMonth = DateUtil.format(DateUtil.offsetDay(now, 1), "yyyy_MM");
            sqlOtherMonth = "insert into " + tablePrefix + otherMonth + "(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);"; 
        }
        else if(DateUtil.dayOfMonth(now) == 1)
        {
            // On the first day, late readings from the previous month go to that month's table.
            otherMonth = DateUtil.format(DateUtil.offsetDay(now, -1), "yyyy_MM");
            sqlOtherMonth = "insert into " + tablePrefix + otherMonth + "(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);"; 
        }
        else
        {
            // Otherwise both statements target the current table; psOther stays empty because
            // isMonthBeginOrEnd is false and otherMonth is null.
            sqlOtherMonth = "insert into " + tablePrefix + curMonth + "(id, point_guid, tag, value, timestamp) VALUES (?,?,?,?,?);"; 
        }

        Connection connection = null;
        PreparedStatement psCur = null;
        PreparedStatement psOther = null;
        try 
        {
            connection = dataSource.getConnection();
            psCur = connection.prepareStatement(sqlCurMonth);
            psOther = connection.prepareStatement(sqlOtherMonth);
            // With auto-commit off, every executeBatch below joins one transaction, which is
            // committed at the end.
            connection.setAutoCommit(false);

            // A missing data, devices or points key makes the getter return null; the resulting
            // exception is caught below as error 4.
            JSONObject data = req.getJSONObject("data");
            JSONArray jaDevices = data.getJSONArray("devices");
            int cnt = 0;
            int cntOther = 0;
            Map<String, Object> mapReal = new HashMap<>();
            for(int i = 0; i < jaDevices.size(); i++)
            {
                JSONObject device = jaDevices.getJSONObject(i);
                JSONArray jaPoints = device.getJSONArray("points");
                for(int j = 0; j < jaPoints.size(); j++)
                {
                    JSONObject point = jaPoints.getJSONObject(j);
                    String pointGuid = point.getString("guid");
                    String pointTag = point.getString("tag");
                    String value = point.getString("value");
                    long timestamp = point.getLongValue("timestamp");
                    // Timestamps are epoch seconds converted in the server's default zone, so that
                    // zone decides which month table a reading near midnight falls into.
                    Instant instant = Instant.ofEpochSecond(timestamp);
                    LocalDateTime occur = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                    // Passing false does not refresh the entry's access time, so an entry expires
                    // one interval after it was put, not after the last lookup.
                    if(null == HISTORY_DATA_CACHE.get(pointGuid, false))
                    {
                        String dataMonth = DATE_FMT.format(occur);
                        // Example: on the last day of a month, a reading whose converted time is
                        // already in the next month matches otherMonth and goes to psOther; any
                        // other reading goes to psCur.
                        if(isMonthBeginOrEnd && dataMonth.equals(otherMonth))
                        {
                            psOther.setObject(1, IdUtil.getSnowflakeNextId());
                            psOther.setString(2, pointGuid);
                            psOther.setString(3, pointTag);
                            psOther.setString(4, value);
                            psOther.setObject(5, occur);
                            psOther.addBatch();
                            cntOther++;
                            // Flushing every 10000 rows bounds the batch held by the driver;
                            // leftover rows are flushed after the loop.
                            if(cntOther % 10000 == 0)
                            {
                                psOther.executeBatch();
                                psOther.clearBatch();
                            }
                        }
                        else
                        {
                            psCur.setObject(1, IdUtil.getSnowflakeNextId());
                            psCur.setString(2, pointGuid);
                            psCur.setString(3, pointTag);
                            psCur.setString(4, value);
                            psCur.setObject(5, occur);
                            psCur.addBatch();
                            cnt++;
                            if(cnt % 10000 == 0)
                            {
                                psCur.executeBatch();
                                psCur.clearBatch();
                            }
                        }

                        // Once cached, any later reading of the same guid, in this request or
                        // within the interval, is dropped from history.
                        HISTORY_DATA_CACHE.put(pointGuid, timestamp);
                    }

                    // This throttle is independent of the history one: a point can be skipped for
                    // history yet still refresh its realtime value, or the reverse.
                    if(null == REALTIME_DATA_CACHE.get(pointGuid, false))
                    {
                        JSONObject jo = new JSONObject();
                        jo.put("value", value);
                        jo.put("timestamp", occur.format(DATE_TIME_FMT));
                        // The value is JSON with the raw value and a yyyy-MM-dd HH:mm:ss time;
                        // because the cache entry is put right after, the first reading of a guid
                        // in a request is the one kept.
                        mapReal.put("cache:realtimeData:" + pointGuid, jo.toString());

                        REALTIME_DATA_CACHE.put(pointGuid, pointGuid);
                    }
                }
            }

            // Flushes the remainder: for example, 25000 rows were flushed at 10000 and 20000,
            // leaving 5000 here, while exactly 20000 rows leaves nothing to flush.
            if(cnt > 0 && cnt % 10000 != 0)
            {
                psCur.executeBatch();
                psCur.clearBatch(); 
            }

            // When cntOther is 0, 0 % 10000 is 0, so no empty batch is executed.
            if(isMonthBeginOrEnd && cntOther % 10000 != 0)
            {
                psOther.executeBatch();
                psOther.clearBatch();
            }

            // All realtime values go to Redis in one multiSet, before the database commit.
            if(mapReal.size() > 0)
                redisTemplate.opsForValue().multiSet(mapReal);

            // Commits every history insert of the request at once.
            connection.commit();
            logger.info(data.toString());
        }
        catch(Exception e)
        {
            // Any failure, from missing JSON keys to SQL errors, is reported as error code 4 with
            // the exception message instead of being thrown.
            logger.warn("online_data_strategy_push:" + e.getMessage());
            res.setError_code(4);
            res.setError_msg(e.getMessage());
        }
        finally
        {
            // Statements close before the connection, and closing the connection returns it to the
            // Druid pool.
            try 
            {
                if (psCur != null) {psCur.close();}
	            if (psOther != null) {psOther.close();}
                if (connection != null) {connection.close();}
            } 
            catch (SQLException e) 
            {
				logger.warn("close connection exception.");
            }
        }

        return res;
    }

    /**
     * Does not touch the database: the alarms array is republished as JSON text on a Redis pub/sub
     * channel for subscribers to handle.
     */
    @PostMapping(value="online_alarm_push")
    public ApiResponse onlineAlarmMq(@RequestBody JSONObject req)
    {
        ApiResponse res = new ApiResponse();
        try 
        {
            JSONObject data = req.getJSONObject("data");
            JSONArray jaAlarms = data.getJSONArray("alarms");

            // The channel name is the platform type plus _online_alarm_push.
            String mqName = systemType + "_online_alarm_push";
            redisTemplate.convertAndSend(mqName, jaAlarms.toString());

            logger.info("online_alarm_push:" + jaAlarms.toString());    
        }
        catch(Exception e)
        {
            logger.warn("online_alarm_push:" + e.getMessage());
            res.setError_code(4);
            res.setError_msg(e.getMessage());
        }
        
        return res;
    }

    /**
     * Republishes the whole data object, not just an alarms array, on the sync channel.
     */
    @PostMapping(value="online_alarm_sync")
    public ApiResponse alarmSyncMq(@RequestBody JSONObject req)
    {
        ApiResponse res = new ApiResponse();
        try 
        {
            JSONObject data = req.getJSONObject("data");

            String mqName = systemType + "_online_alarm_sync";
            redisTemplate.convertAndSend(mqName, data.toString());

            logger.info("online_alarm_sync:" + data.toString());    
        }
        catch(Exception e)
        {
            logger.warn("online_alarm_sync:" + e.getMessage());
            res.setError_code(4);
            res.setError_msg(e.getMessage());
        }
        
        return res;
    }

    /**
     * Writes alarm messages from data.alarms: msg_type 1 inserts a new nx_alarm row, and msg_type
     * 2 updates the row with the same serial number and platform type.
     */
    public ApiResponse alarmPush(@RequestBody JSONObject req)
    {
        ApiResponse res = new ApiResponse();

        Connection connection = null;
        PreparedStatement psIns = null;
        PreparedStatement psUpd = null;
        try 
        {
            JSONObject data = req.getJSONObject("data");
            JSONArray jaAlarms = data.getJSONArray("alarms");

            // The column list puts id last, matching parameter 11 below.
            String sqlIns = "insert into nx_alarm(" + 
                "system_type, serial_no, point_guid, msg_type,start_time, snapshot, content, " +
                "suggestion, alarm_level, alarm_type, id"+
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?);";

            // Recovery messages overwrite content and store their snapshot as recover_snapshot.
            String sqlUpd = "update nx_alarm set content = ?, end_time = ?, recover_snapshot = ?, " + 
                "msg_type = ? where serial_no = ? and system_type = ?";

            connection = dataSource.getConnection();
            psIns = connection.prepareStatement(sqlIns);
            psUpd = connection.prepareStatement(sqlUpd);
            connection.setAutoCommit(false);

            int cntIns = 0;
            int cntUpd = 0; 
            for(int i = 0; i < jaAlarms.size(); i++)
            {
                JSONObject alarmInfo = jaAlarms.getJSONObject(i);
                String serialNo = alarmInfo.getString("serial_no");
                String pointGuid = alarmInfo.getString("guid");
                String snapshot = alarmInfo.getString("snapshot");
                String content = alarmInfo.getString("content");
                String suggestion = alarmInfo.getString("suggestion");
                Integer msgType = alarmInfo.getInteger("msg_type");
                Integer alarmLevel = alarmInfo.getInteger("alarm_level");
                Integer alarmType = alarmInfo.getInteger("alarm_type");
                long timestamp = alarmInfo.getLongValue("time");
                Instant instant = Instant.ofEpochSecond(timestamp);
                LocalDateTime occur = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
                // A missing msg_type leaves msgType null, so equals throws and the whole request
                // fails with error 4.
                if(msgType.equals(1))
                {
                    psIns.setObject(1, systemType);
                    psIns.setObject(2, serialNo);
                    psIns.setObject(3, pointGuid);
                    psIns.setObject(4, msgType);
                    psIns.setObject(5, occur);
                    psIns.setObject(6, snapshot);
                    psIns.setObject(7, content);
                    psIns.setObject(8, suggestion);
                    psIns.setObject(9, alarmLevel);
                    psIns.setObject(10, alarmType);
                    psIns.setObject(11, IdUtil.getSnowflakeNextId());

                    psIns.addBatch();
                    cntIns++;
                }
                else if(msgType.equals(2))
                {
                    // An update whose serial number matches no row changes nothing and raises no
                    // error.
                    psUpd.setObject(1, content);
                    psUpd.setObject(2, occur);
                    psUpd.setObject(3, snapshot);
                    psUpd.setObject(4, msgType);
                    psUpd.setObject(5, serialNo);
                    psUpd.setObject(6, systemType);

                    psUpd.addBatch();
                    cntUpd++;
                }
                else
                {
                    // An unknown msg_type sets error 108 but the loop continues, so valid alarms
                    // in the same request are still written and committed.
                    res.setError_code(108);
                    res.setError_msg("msg_type does not exist");
                }
            }

            // Each batch runs once after the loop, with no 10000-row split as in dataPush.
            if(cntIns > 0)
            {
                psIns.executeBatch();
                psIns.clearBatch();
            }

            if(cntUpd > 0)
            {
                psUpd.executeBatch();
                psUpd.clearBatch();
            }

            connection.commit();
            logger.info(jaAlarms.toString());
        }
        catch(Exception e)
        {
            logger.warn("online_alarm_push:" + e.getMessage());
            res.setError_code(4);
            res.setError_msg(e.getMessage());
        }
        finally
        {
            try 
            {
                if (psIns != null) {psIns.close();}
	            if (psUpd != null) {psUpd.close();}
                if (connection != null) {connection.close();}
            } 
            catch (SQLException e) 
            {
				logger.warn("close connection exception.");
            }
        }

        return res;
    }

    /**
     * Applies one confirm or remove action to every listed alarm; msg_type, operator and time come
     * from data, and only the serial number and description vary per alarm.
     */
    public ApiResponse alarmSync(@RequestBody JSONObject req)
    {
        ApiResponse res = new ApiResponse();

        Connection connection = null;
        PreparedStatement psMt3 = null;
        PreparedStatement psMt4 = null;
        try
        {
            JSONObject data = req.getJSONObject("data");
            long timestamp = data.getLongValue("timestamp");
            Instant instant = Instant.ofEpochSecond(timestamp);
            LocalDateTime occur = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());

            int msgType = data.getIntValue("msg_type");
            String operator = data.getString("by");
            // A connection is opened only for these two types; any other type returns 108 without
            // touching the database.
            if(msgType == 3 || msgType == 4)
            {
                JSONArray jaAlarms = data.getJSONArray("alarms");
                String sqlMt3 = "update nx_alarm set confirm_by = ?, confirm_time = ?, confirm_description = ?, " + 
                    "msg_type = ? where serial_no = ? and system_type = ?";

                String sqlMt4 = "update nx_alarm set remove_by = ?, remove_time = ?, remove_description = ?, " + 
                    "msg_type = ? where serial_no = ? and system_type = ?";

                // Both statements are prepared, although a single request fills only one of them.
                connection = dataSource.getConnection();
                psMt3 = connection.prepareStatement(sqlMt3);
                psMt4 = connection.prepareStatement(sqlMt4);
                connection.setAutoCommit(false);
                
                int cntMt3 = 0;
                int cntMt4 = 0;
                for(int i = 0; i < jaAlarms.size(); i++)
                {
                    JSONObject alarmInfo = jaAlarms.getJSONObject(i);
                    String serialNo = alarmInfo.getString("serial_no");
                    String description = alarmInfo.getString("description");

                    if(msgType == 3) // 3：确认
                    {
                        psMt3.setObject(1, operator);
                        psMt3.setObject(2, occur);
                        psMt3.setObject(3, description);
                        psMt3.setObject(4, msgType);
                        psMt3.setObject(5, serialNo);
                        psMt3.setObject(6, systemType);

                        psMt3.addBatch();
                        cntMt3++;
                    }
                    else // 4：删除
                    {
                        psMt4.setObject(1, operator);
                        psMt4.setObject(2, occur);
                        psMt4.setObject(3, description);
                        psMt4.setObject(4, msgType);
                        psMt4.setObject(5, serialNo);
                        psMt4.setObject(6, systemType);

                        psMt4.addBatch();
                        cntMt4++;
                    }
                }

                // Only the batch that matches msgType is non-empty.
                if(cntMt3 > 0)
                {
                    psMt3.executeBatch();
                    psMt3.clearBatch();
                }

                if(cntMt4 > 0)
                {
                    psMt4.executeBatch();
                    psMt4.clearBatch();
                }

                connection.commit();
            }
            else
            {
                res.setError_code(108);
                res.setError_msg("msg_type does not exist");
            }
        }
        catch(Exception e)
        {
            logger.warn("online_alarm_sync:" + e.getMessage());
            res.setError_code(4);
            res.setError_msg(e.getMessage());
        }
        finally
        {
            try 
            {
                if (psMt3 != null) {psMt3.close();}
	            if (psMt4 != null) {psMt4.close();}
                if (connection != null) {connection.close();}
            } 
            catch (SQLException e) 
            {
				logger.warn("close connection exception.");
            }
        }
        return res;
    }
}
