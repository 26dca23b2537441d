/*
 * Boots a Spring application that component-scans the common module together with this package and
 * com.talvero.stubs, so the common beans run against those packages' implementations.
 */
package com.talvero.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Example host of the common module: scans the module, this package and the stand-ins in stubs/.
 */
@SpringBootApplication(scanBasePackages = {"com.talvero.common", "com.talvero.example", "com.talvero.stubs"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
