/*
 * Registers one CacheWrapper bean under a fixed name, but only when the context holds no bean of
 * that name yet, so an application can supply its own instead.
 */
package wang.ramboll.extend.data.cache.autoconfigure;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import wang.ramboll.extend.data.cache.CacheWrapper;

@Configuration(proxyBeanMethods = false)
public class CacheAutoConfiguration {

    @Bean(name = "wang.ramboll.cacheWrapper")
    @ConditionalOnMissingBean(name = "wang.ramboll.cacheWrapper")
    public CacheWrapper cacheWrapper() {
        return new CacheWrapper();
    }
}
