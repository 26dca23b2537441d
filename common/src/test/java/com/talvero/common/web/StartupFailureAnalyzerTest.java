/*
 * Checks that StartupFailureAnalyzer searches the whole cause chain of a startup exception and
 * turns known causes into a FailureAnalysis with a Chinese description and action. SQL failures
 * are classified by vendor code and then SQL state, and other causes by text markers in any
 * message. Unrecognized causes give null, which leaves the failure to Spring Boot's other
 * analyzers.
 */
package com.talvero.common.web;

import static org.assertj.core.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.diagnostics.FailureAnalysis;

class StartupFailureAnalyzerTest {
    private static FailureAnalysis analyze(Throwable cause) {
        // Each cause is wrapped in an outer exception, so matching has to look past the top of the
        // chain.
        return new StartupFailureAnalyzer().analyze(new IllegalStateException("boot", cause));
    }

    @Test
    void sqlFailuresUseTheDeepestVendorCodeThenTheSqlState() {
        // Vendor code 1045 leads to an action mentioning 密码.
        assertThat(analyze(new SQLException("denied", "28000", 1045)).getAction()).contains("密码");
        // The deepest SQLException's vendor code wins over the outer one, and its message ends the
        // description.
        var deep = analyze(new SQLException("outer", "HY000", 1045,
                new RuntimeException(new SQLException("no table", "42S02", 1146))));
        assertThat(deep.getDescription()).endsWith("no table");
        assertThat(deep.getAction()).contains("结构不完整");
        // With vendor code 0 the SQL state decides, and 08S01 gives an action mentioning 端口.
        assertThat(analyze(new SQLException("refused", "08S01", 0)).getAction()).contains("端口");
        // An unknown vendor code with HY000, or no SQL state at all, falls back to advice
        // mentioning 错误日志.
        assertThat(analyze(new SQLException("odd", "HY000", 9999)).getAction()).contains("错误日志");
        assertThat(analyze(new SQLException("no state")).getAction()).contains("错误日志");
    }

    @Test
    void textMarkersMatchAnywhereInTheChain() {
        // The app-name marker wins over an SQLException in the same chain; the root message is appended.
        assertThat(analyze(new RuntimeException("license.app-name bad", new SQLException("root", "08S01", 0)))
                .getDescription()).isEqualTo("产品标识配置无效：root");
        // The property form appName is matched as well as the dotted key.
        assertThat(analyze(new RuntimeException("property 'appName'")).getDescription()).startsWith("产品标识配置无效");
        assertThat(analyze(new RuntimeException("未登记首次初始化但已有数据")).getDescription()).startsWith("平台数据库未完成初始化");
        assertThat(analyze(new RuntimeException("调度表不存在")).getDescription()).startsWith("调度配置或持久表校验失败");
        assertThat(analyze(new RuntimeException("Quartz")).getDescription()).startsWith("调度配置或持久表校验失败");
        // A message with no marker and no SQL cause gives null, and so does an exception with no
        // message.
        assertThat(analyze(new RuntimeException("port in use"))).isNull();
        assertThat(new StartupFailureAnalyzer().analyze(new RuntimeException())).isNull();
    }
}
