/*
 * Supplies the pooled DruidDataSource that the controller injects for its JDBC batches.
 */
package com.brademex.receiver.config;

import com.alibaba.druid.pool.DruidDataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DruidConfig{
    /**
     * Connection settings are bound from spring.datasource.* properties onto the new pool.
     */
    @ConfigurationProperties(prefix = "spring.datasource")
    @Bean
    public DruidDataSource druidDataSource()
    {
        return new DruidDataSource();
    }
}
