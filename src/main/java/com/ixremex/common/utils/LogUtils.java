/*
 * Writes audit records through a repository that Spring injects into a static field, so the static
 * methods work only once the component has been created. The two-step form saves an event with no
 * result and parks it in a thread-local; finish takes it out, fills in the result and saves it
 * again. Every save failure, a missing repository included, is logged and swallowed, so a storage
 * failure does not reach the caller.
 */
package com.ixremex.common.utils;

import com.ixremex.dataprocess.model.EventLog;
import com.ixremex.dataprocess.repository.EventLogRepository;
import com.ixremex.interceptor.UserInfoInterceptor;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 审计日志, 存于数据库. addEventLog(desc, module, oper, detail) 先记下一条未完成的事件, 同一线程随后的
 * addSuccessLog / addFailedLog 补上其结果; 其余形式记下一条完整的事件. 操作人为调用方给出的用户, 否则为
 * /userinfo 设置的用户; 来源地址取自 UserInfoInterceptor.
 */
@Component
public class LogUtils {

    private static final Logger logger = LoggerFactory.getLogger(LogUtils.class);

    /**
     * Holds one open event per thread; starting a second before finishing replaces it, leaving the
     * first stored with no result.
     */
    private static final ThreadLocal<EventLog> pending = new ThreadLocal<EventLog>();

    private static EventLogRepository eventLogRepository;

    @Autowired
    public void setEventLogRepository(EventLogRepository repository) {
        // An instance setter writes the static field so static callers reach the Spring bean;
        // before injection, save hits null and only logs.
        eventLogRepository = repository;
    }

    /**
     * The detail is "module-oper".
     */
    public static void addEventLog(String desc, String module, String oper) {
        addEventLog(desc, module, oper, module + "-" + oper);
    }

    public static void addEventLog(String desc, String module, String oper, String detail) {
        // Keeps the object returned by save, so the later save in finish goes to the same stored
        // record.
        pending.set(save(build(desc, module, oper, null, detail, null)));
    }

    public static void addEventLog(String desc, String func, String oper, String result, String detail, String user) {
        save(build(desc, func, oper, result, detail, user));
    }

    /**
     * userId -1: no user given, the current user is recorded.
     */
    public static void addEventLog(String desc, String func, String oper, String result, String detail, int userId) {
        // Any negative id, not only -1, falls back to the current user; 7 is recorded as "7".
        save(build(desc, func, oper, result, detail, userId < 0 ? null : String.valueOf(userId)));
    }

    public static void addEventLog(String desc, String func, String oper, String result, String detail) {
        save(build(desc, func, oper, result, detail, null));
    }

    public static void addSuccessLog() {
        finish("成功", null);
    }

    public static void addFailedLog(String msg) {
        finish("失败", msg);
    }

    private static void finish(String result, String msg) {
        EventLog eventLog = pending.get();
        // Removed before the null check so the thread-local is always cleared and a repeated
        // finish does nothing.
        pending.remove();
        if (eventLog == null) {
            return;
        }
        eventLog.setResult(result);
        if (msg != null) {
            // Example: detail "rule-add" with msg "timeout" becomes "rule-add, 原因:timeout".
            eventLog.setDetail(eventLog.getDetail() + ", 原因:" + msg);
        }
        save(eventLog);
    }

    private static EventLog build(String desc, String module, String oper, String result, String detail, String user) {
        EventLog eventLog = new EventLog();
        eventLog.setCreateTime(new Timestamp(System.currentTimeMillis()));
        // The fallback user comes from the system property "userinfo", which is shared by the
        // whole JVM, not kept per request.
        eventLog.setUserName(user != null ? user : System.getProperty("userinfo"));
        eventLog.setClientIp(UserInfoInterceptor.getClientIp());
        eventLog.setDescription(desc);
        eventLog.setModule(module);
        eventLog.setOperation(oper);
        eventLog.setResult(result);
        eventLog.setDetail(detail);
        return eventLog;
    }

    private static EventLog save(EventLog eventLog) {
        try {
            return eventLogRepository.save(eventLog);
        } catch (Exception e) {
            logger.error("can't save event log " + eventLog.getDescription(), e);
            // Returns the unsaved event so callers still receive an object.
            return eventLog;
        }
    }
}
