/*
 * Turns a startup failure into a FailureAnalysis with a reason and a remedy. It walks the cause
 * chain once, joining every message and keeping the last SQLException seen. It then tests, in a
 * fixed order, for license-check text, app-name property text, any SQL error,
 * uninitialized-database text and scheduler or Quartz text. The first match wins, and returning
 * null leaves the failure to other analyzers.
 */
package com.talvero.common.web;

import java.sql.SQLException;

import org.springframework.boot.diagnostics.FailureAnalysis;
import org.springframework.boot.diagnostics.FailureAnalyzer;

public final class StartupFailureAnalyzer implements FailureAnalyzer {

    @Override
    public FailureAnalysis analyze(Throwable failure) {
        StringBuilder messages = new StringBuilder();
        SQLException sql = null;
        // Because later causes overwrite earlier ones, sql ends as the deepest SQLException in the
        // chain.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null) {
                messages.append(cause.getMessage()).append('\n');
            }
            if (cause instanceof SQLException error) {
                sql = error;
            }
        }
        String text = messages.toString();
        // This check runs before the SQL branch, so a license failure that wraps an SQL error is
        // still reported as a license problem.
        if (text.contains("FASS 启动授权校验失败")) {
            return report("FASS 启动授权校验失败", failure, "检查本宿主 application.yml 的 license.app-name 与授权码产品是否一致、license.activation-code 是否有效；核对系统时间。机器绑定授权还须匹配部署机器。使用启动日志中的 RequestCode 获取有效授权，修改配置后重启；服务退出后请求码接口不可访问。");
        }
        if (text.contains("license.app-name") || text.contains("property 'appName'")) {
            return report("产品标识配置无效", failure, "将 license.app-name 配置为与授权码一致的 1–64 位英文字母、数字、点、下划线或短横线，默认 FASS，不允许空白；修改后重启。");
        }
        if (sql != null) {
            String reason = "数据库操作失败：" + sql.getMessage();
            String action;
            // Vendor error codes are grouped by shared remedy, and any code not listed falls to
            // default.
            switch (sql.getErrorCode()) {
                case 1045 -> action = "核对本宿主 application-dev.yml/application-prod.yml 中的数据库账号、密码和允许连接的主机；不要把开发连接误用到生产。修改后重启。";
                case 1049 -> action = "先核对当前 profile、数据库地址和库名；首次初始化由 Web API 手动设置 auto-table.enable=true、mode=update 后启动。Scheduler 不创建平台数据库，应在 Web API 初始化成功后再启动。不会自动回写配置或重启。";
                case 1227, 1142, 1044 -> action = "检查数据库账号权限。初始化阶段需要目标库的建库/建表/结构更新及读写权限；正常运行使用业务所需权限。请由数据库管理员授权后重启。";
                case 1146, 1054 -> action = "当前数据库结构不完整或与实体不一致。备份已有数据，核对当前发布批次；由 Web API 手动开启 auto-table.enable 进行结构与数据初始化，调度任务表和 QRTZ_* 也由 Web API 按 features.scheduler 初始化。不要删除已有数据或初始化账本来绕过检查。";
                case 1451, 1452, 1215, 1062 -> action = "检查异常中的表、字段、重复值及关联数据，备份后修正实体或数据再重试；不要关闭唯一约束或外键来强行启动。";
                // SQLState class 08 is the SQL standard's connection-exception class, which
                // separates reachability problems from every other database error.
                default -> action = sql.getSQLState() != null && sql.getSQLState().startsWith("08") ? "检查 MySQL 服务、地址、端口、网络及连接超时；确认数据库可连接后重新启动。" : "查看 MySQL 服务端错误日志及最底层异常，核对实体、数据库版本与结构；文件占用/重命名错误还需排查磁盘、权限及占用程序。修复后重启，保留已有数据。";
            }
            // Unlike report(), the reason here quotes the SQLException's own message rather than
            // the root cause.
            return new FailureAnalysis(reason, action, failure);
        }
        // Text matches from here on are reached only when the chain holds no SQLException.
        if (text.contains("FASS 数据库未完成初始化") || text.contains("未登记首次初始化但已有数据")) {
            return report("平台数据库未完成初始化", failure, "空库首次初始化请由 Web API 手动开启 auto-table.enable=true、mode=update。已有数据或部分初始化时先备份并检查此前失败原因、关键表和 frame_data_revision；不要删库、删数据或伪造 platform-initialized 标记。Scheduler 必须在平台初始化成功后启动。");
        }
        // Any message that mentions Quartz anywhere in the chain selects this branch.
        if (text.contains("调度表不存在") || text.contains("Quartz")) {
            return report("调度配置或持久表校验失败", failure, "仅 Spring 定时器不需要调度表；Web API 选择 features.scheduler=memory/jdbc 后，手动开启 auto-table.enable，统一初始化任务表和所需 QRTZ_*。Scheduler 只校验结构。spring.quartz.jdbc.initialize-schema 保持 never。检查首个异常及实际选用模式，修正后重启。");
        }
        return null;
    }

    /**
     * Follows getCause to the end of the chain so the reason ends with the root message. A failure
     * with no cause uses its own message.
     */
    private FailureAnalysis report(String reason, Throwable failure, String action) {
        Throwable cause = failure;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return new FailureAnalysis(reason + "：" + cause.getMessage(), action, failure);
    }
}
