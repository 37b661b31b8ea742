/*
 * Starts the Spring Boot application and scans every com.af.v4 package, so the socket manager and
 * the logic beans are loaded.
 */
package com.af.v4.system.common.socket;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.af.v4")
public class SocketApplication {

    public static void main(String[] args) {
        SpringApplication.run(SocketApplication.class, args);
    }
}
