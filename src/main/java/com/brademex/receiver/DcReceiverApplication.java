/*
 * Starts the Spring Boot application, whose component scanning picks up the beans under this
 * package.
 */
package com.brademex.receiver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DcReceiverApplication {
    public static void main(String[] args)
    {
        SpringApplication.run(DcReceiverApplication.class, args);
    }
}
