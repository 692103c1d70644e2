package wang.ramboll.extend.request.limit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求频率限制: the same request is refused after maxTimes calls within delay milliseconds.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestFrequencyLimit {

    long delay();

    long maxTimes();
}
