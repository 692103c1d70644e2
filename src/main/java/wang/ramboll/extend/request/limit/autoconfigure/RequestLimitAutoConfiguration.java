/*
 * Sets up a Spring MVC interceptor that limits how often request mappings marked with
 * @RequestFrequencyLimit can be called, counting calls in the shared cache. The constructor
 * receives the bound properties and the cache wrapper. addInterceptors scans the configured
 * controller packages, picks the object used for rejected requests and registers the interceptor
 * on the found URLs only. The rejection object lives in one LimitReturnObjWrapper that is filled
 * either by the optional bean method or inside addInterceptors. Any setup failure is logged and
 * rethrown as ExtendRuntimeException.
 */
package wang.ramboll.extend.request.limit.autoconfigure;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import wang.ramboll.extend.basic.exception.ExtendRuntimeException;
import wang.ramboll.extend.data.cache.CacheWrapper;
import wang.ramboll.extend.data.cache.autoconfigure.CacheAutoConfiguration;
import wang.ramboll.extend.request.limit.RequestFrequencyLimitAnnotationScanner;
import wang.ramboll.extend.request.limit.filter.ServletRequestFilter;
import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitInterceptor;
import wang.ramboll.extend.request.limit.interceptor.RequestFrequencyLimitWork;
import wang.ramboll.extend.request.limit.wrapper.LimitReturnObjWrapper;

/**
 * Construction needs the cache wrapper bean under this exact name, so the class depends on it and
 * runs after the cache auto-configuration.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RequestLimitProperties.class)
@ConditionalOnMissingBean(RequestLimitAutoConfiguration.class)
@DependsOn("wang.ramboll.cacheWrapper")
@AutoConfigureAfter(CacheAutoConfiguration.class)
public class RequestLimitAutoConfiguration implements WebMvcConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(RequestLimitAutoConfiguration.class);

    /**
     * The caller's unionContent fills the placeholder, so "abc" becomes the key
     * "RAMBOLL_REQUEST_FREQUENCY_LIMIT:abc".
     */
    private static final String REQUEST_FREQUENCY_LIMIT_KEY_TEMPLATE = "RAMBOLL_REQUEST_FREQUENCY_LIMIT:%s";

    private RequestLimitProperties requestLimitProperties;

    private CacheWrapper cacheWrapper;

    /**
     * Starts empty and is filled later. This same instance is handed to the interceptor, so
     * whatever object is set into it is what the interceptor holds for limited requests.
     */
    private LimitReturnObjWrapper defaultReturnObj = new LimitReturnObjWrapper();

    @Autowired
    public RequestLimitAutoConfiguration(RequestLimitProperties requestLimitProperties, @Qualifier("wang.ramboll.cacheWrapper") CacheWrapper cacheWrapper) {
        logger.info("Init RequestLimitAutoConfiguration...");
        this.requestLimitProperties = requestLimitProperties;
        this.cacheWrapper = cacheWrapper;
    }

    /**
     * Active only when use-fail-return-bean is true. It wraps the user's bean of that name into
     * the shared wrapper. Returning the wrapper under a separate ".TEMP" bean name is what makes
     * Spring call this method.
     */
    @ConditionalOnProperty(name = "wang.ramboll.request.limit.use-fail-return-bean", havingValue = "true")
    @DependsOn(value = "wang.ramboll.request.limit.defaultLimitReturnBean")
    @Bean(name = "wang.ramboll.request.limit.defaultLimitReturnBean.TEMP")
    public Object setDefaultReturnObj(@Qualifier("wang.ramboll.request.limit.defaultLimitReturnBean") Object defaultReturnObj) {
        logger.info("Auto set DefaultLimitReturnBean ... ");
        this.defaultReturnObj.setObj(defaultReturnObj);
        return this.defaultReturnObj;
    }

    /**
     * Skipped when the application already defines a bean with this name.
     */
    @Bean(name = "wang.ramboll.httpServletRequestFilter")
    @ConditionalOnMissingBean(name = "wang.ramboll.httpServletRequestFilter")
    public ServletRequestFilter servletRequestFilter() {
        logger.info("Init ServletRequestFilter...");
        return new ServletRequestFilter();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        try {
            // With no controller packages configured, isEnable is false and no interceptor is
            // registered at all.
            if (requestLimitProperties.isEnable()) {
                // 扫描获取带 @RequestFrequencyLimit 注解的请求
                List<String> scanRequestLimitAnnotationMappingUrlList = RequestFrequencyLimitAnnotationScanner.scanRequestFrequencyLimitAnnotationMappingUrl(requestLimitProperties.getControllerPackageArray());

                // 存在带注解的请求地址
                if (scanRequestLimitAnnotationMappingUrlList.size() > 0) {
                    scanRequestLimitAnnotationMappingUrlList
                            .forEach(s -> logger.info("Find request mapping url with @RequestFrequencyLimit -> {}", s));

                    // 使用用户定义的返回值或者自定义返回值
                    if (requestLimitProperties.isUseFailReturnBean()) {
                        // Here the wrapper is expected to have been filled by setDefaultReturnObj,
                        // so this branch only logs.
                        logger.info("Use user set default-limit-return-bean -> {}", "wang.ramboll.request.limit.defaultLimitReturnBean");
                    } else {
                        // 用户设定了自定义返回对象
                        if (null != requestLimitProperties.getDefaultLimitReturnClass()) {
                            logger.info("Use user set default-limit-return-class -> {}", requestLimitProperties.getDefaultLimitReturnClass());
                            // The configured class must have an accessible no-argument
                            // constructor. Otherwise the exception is caught below and aborts
                            // startup.
                            defaultReturnObj.setObj(requestLimitProperties.getDefaultLimitReturnClass().newInstance());
                        } else {
                            // 使用默认返回实体设置
                            logger.info("Use default default-limit-return-class -> {}", DefaultLimitReturn.class.getName());
                            logger.info("Use default default-limit-return-code -> {}", requestLimitProperties.getDefaultLimitReturnCode());
                            logger.info("Use default default-limit-return-message -> {}", requestLimitProperties.getDefaultLimitReturnMessage());
                            // Falls back to the code and message properties, which default to -1
                            // and "Request frequency limited.".
                            defaultReturnObj.setObj(new DefaultLimitReturn(requestLimitProperties.getDefaultLimitReturnCode(), requestLimitProperties.getDefaultLimitReturnMessage()));
                        }
                    }

                    logger.info("Add RequestFrequencyLimitInterceptor ...");
                    // 注册拦截器
                    registry.addInterceptor(new RequestFrequencyLimitInterceptor(new RequestFrequencyLimitWork() {
                        // Returns true to let a request through. The interceptor supplies the
                        // identity string, the window length in milliseconds and the allowed
                        // count.
                        @Override
                        public boolean work(String unionContent, long delay, long maxTimes) {
                            // 组装key
                            String cacheKey = String.format(REQUEST_FREQUENCY_LIMIT_KEY_TEMPLATE, unionContent);

                            // When no counter exists yet, the first call creates it through
                            // increment with the delay and is always allowed.
                            if (cacheWrapper.getCacheOperations().get(cacheKey) == null) {
                                cacheWrapper.getCacheOperations().increment(cacheKey, delay, TimeUnit.MILLISECONDS);
                                return true;
                            } else {
                                // 访问后累加
                                long times = cacheWrapper.getCacheOperations().increment(cacheKey, delay, TimeUnit.MILLISECONDS);
                                // With maxTimes 3, the counter values 2 and 3 pass, and a call
                                // that pushes it to 4 is rejected.
                                if (times > maxTimes) {
                                    return false;
                                }
                                return true;
                            }
                        }

                        @Override
                        public void cancelLimit(String unionContent, long maxTimes) {
                            // The counter is deleted only when more than one call is allowed, so
                            // with maxTimes 1 the key is kept.
                            if (maxTimes > 1) {
                                cacheWrapper.getCacheOperations().remove(String.format(REQUEST_FREQUENCY_LIMIT_KEY_TEMPLATE, unionContent));
                            }
                        }
                    }, defaultReturnObj)).addPathPatterns(scanRequestLimitAnnotationMappingUrlList);
                }
            }
        } catch (Exception e) {
            // The error is rethrown after logging, so a failure here stops context startup.
            logger.error(e.getMessage(), e);
            throw new ExtendRuntimeException(e.getMessage(), e);
        }
    }
}
