/*
 * Guards handler methods marked with RequestFrequencyLimit: before the handler runs, it builds a
 * text key from the request and asks RequestFrequencyLimitWork whether the call may proceed. A
 * refused call is answered here with the wrapper's object as JSON and never reaches the
 * controller. An allowed call's key is kept as a request attribute, and afterCompletion hands it
 * to cancelLimit, so each allowed request is paired with one release.
 */
package wang.ramboll.extend.request.limit.interceptor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;
import wang.ramboll.extend.request.limit.wrapper.LimitReturnObjWrapper;

/**
 * 请求频率限制拦截器: the same request (client address, method, URI, parameters and body) is
 * counted by RequestFrequencyLimitWork, and a refused one gets the wrapper's object as JSON.
 */
public class RequestFrequencyLimitInterceptor implements HandlerInterceptor {

    /**
     * Prefixed with the class name so it does not clash with other request attributes; its
     * presence marks a request this interceptor let through.
     */
    private static final String UNION_CONTENT_ATTRIBUTE = RequestFrequencyLimitInterceptor.class.getName() + ".unionContent";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private RequestFrequencyLimitWork requestFrequencyLimitWork;

    private LimitReturnObjWrapper limitReturnObjWrapper;

    public RequestFrequencyLimitInterceptor(RequestFrequencyLimitWork requestFrequencyLimitWork, LimitReturnObjWrapper limitReturnObjWrapper) {
        this.requestFrequencyLimitWork = requestFrequencyLimitWork;
        this.limitReturnObjWrapper = limitReturnObjWrapper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        RequestFrequencyLimit limit = findLimit(handler);
        if (limit == null) {
            // Handlers without the annotation, and handlers that are not HandlerMethod instances,
            // pass untouched.
            return true;
        }
        StringBuilder unionContent = new StringBuilder(request.getRemoteAddr()).append(' ').append(request.getMethod()).append(' ').append(request.getRequestURI());
        // The TreeMap orders parameters by name, so the same parameters sent in another order give
        // the same key; Arrays.toString keeps repeated values, e.g. " a=[1, 2]".
        new TreeMap<>(request.getParameterMap()).forEach((name, values) -> unionContent.append(' ').append(name).append('=').append(Arrays.toString(values)));
        String key = unionContent.append(' ').append(StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8)).toString();
        if (requestFrequencyLimitWork.work(key, limit.delay(), limit.maxTimes())) {
            // Set only on the allowed path, so afterCompletion releases only requests that work
            // admitted.
            request.setAttribute(UNION_CONTENT_ATTRIBUTE, key);
            return true;
        }
        // Content type and encoding are set before getWriter, because the writer's charset is
        // fixed once it is obtained.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        OBJECT_MAPPER.writeValue(response.getWriter(), limitReturnObjWrapper.getObj());
        // Returning false stops the chain, so the written object is the whole response body.
        return false;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        Object unionContent = request.getAttribute(UNION_CONTENT_ATTRIBUTE);
        if (unionContent != null) {
            // findLimit is non-null here, because the attribute is set only after the annotation
            // was found on this same handler.
            requestFrequencyLimitWork.cancelLimit((String) unionContent, findLimit(handler).maxTimes());
        }
    }

    private static RequestFrequencyLimit findLimit(Object handler) {
        return handler instanceof HandlerMethod ? ((HandlerMethod) handler).getMethodAnnotation(RequestFrequencyLimit.class) : null;
    }
}
