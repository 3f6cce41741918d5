/*
 * Registers a RedisTemplate for the injected connection factory that writes both keys and values
 * with the string serializer, so entries are stored as readable text rather than Java-serialized
 * bytes.
 */
package com.brademex.receiver.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

@Configuration
public class RedisConfig{
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory factory)
    {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        template.setKeySerializer(RedisSerializer.string());
        // Despite the Object type parameter, values handed to this template must be Strings for
        // the string serializer to write them.
        template.setValueSerializer(RedisSerializer.string());
        return template;
    }
}
