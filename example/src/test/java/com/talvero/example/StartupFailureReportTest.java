/*
 * Starts a minimal Spring application whose only bean fails with an SQLException. It then reads
 * the captured console output to check that the startup failure analyzer matched that cause and
 * printed both its reason line and its action line.
 */
package com.talvero.example;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Job 18: Spring Boot finds StartupFailureAnalyzer and prints its reason and action.
 */
@ExtendWith(OutputCaptureExtension.class)
class StartupFailureReportTest {

    @Configuration(proxyBeanMethods = false)
    static class DeniedDatabase {
        @Bean
        String database() throws SQLException {
            // Thrown from a bean method, the SQLException reaches the analyzer only as a cause
            // inside the bean creation exception Spring raises.
            throw new SQLException("Access denied for user 'talvero'", "28000", 1045);
        }
    }

    @Test
    void failedStartPrintsTheMatchingReasonAndAction(CapturedOutput output) {
        SpringApplication application = new SpringApplication(DeniedDatabase.class);
        // No web server is started, so the failure comes from the context refresh alone and no
        // port is needed.
        application.setWebApplicationType(WebApplicationType.NONE);
        // run rethrows after the failure report has been printed; only the printed output is
        // checked.
        assertThatThrownBy(application::run).isNotNull();
        assertThat(output).contains("数据库操作失败：Access denied for user 'talvero'")
                .contains("核对本宿主 application-dev.yml/application-prod.yml 中的数据库账号");
    }
}
