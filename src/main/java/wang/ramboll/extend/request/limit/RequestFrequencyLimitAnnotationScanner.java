/*
 * Scans the given packages for classes marked with @Controller, directly or through a
 * meta-annotation such as @RestController, and collects the full request paths of their public
 * methods that carry RequestFrequencyLimit. Each class-level path is combined with each
 * method-level path, so a class with two paths and a method with three yields six entries. A
 * missing mapping or an empty path list counts as the root, and every returned path starts with a
 * slash.
 */
package wang.ramboll.extend.request.limit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.RequestMapping;

import wang.ramboll.extend.request.limit.annotation.RequestFrequencyLimit;

public class RequestFrequencyLimitAnnotationScanner {

    private static final String[] ROOT = {""};

    /**
     * 扫描 controller 包, 返回带 @RequestFrequencyLimit 注解的方法的完整请求地址
     */
    public static List<String> scanRequestFrequencyLimitAnnotationMappingUrl(String[] packages) throws ClassNotFoundException {
        // Passing false turns off the default component filters, so only the controller filter
        // added next selects classes.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(Controller.class));
        AntPathMatcher pathMatcher = new AntPathMatcher();
        List<String> urls = new ArrayList<>();
        for (String controllerPackage : packages) {
            for (BeanDefinition definition : provider.findCandidateComponents(controllerPackage)) {
                // A null class loader lets ClassUtils fall back to its default loader; a name that
                // cannot be loaded raises ClassNotFoundException to the caller.
                Class<?> controller = ClassUtils.forName(definition.getBeanClassName(), null);
                String[] classPaths = paths(AnnotatedElementUtils.findMergedAnnotation(controller, RequestMapping.class));
                // getMethods returns only public methods, inherited ones included, and each is
                // checked for the annotation on itself.
                for (Method method : controller.getMethods()) {
                    if (method.isAnnotationPresent(RequestFrequencyLimit.class)) {
                        String[] methodPaths = paths(AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class));
                        for (String classPath : classPaths) {
                            for (String methodPath : methodPaths) {
                                String url = pathMatcher.combine(classPath, methodPath);
                                // combine avoids doubled slashes, e.g. "/example" and "/once" give
                                // "/example/once"; under the root, "" and "once" give "once",
                                // which then gets its leading slash.
                                urls.add(url.startsWith("/") ? url : "/" + url);
                            }
                        }
                    }
                }
            }
        }
        return urls;
    }

    private static String[] paths(RequestMapping mapping) {
        // Falling back to the single empty path keeps the nested loops running once, so the other
        // side's path stands alone; path and value are aliases in the merged annotation, so either
        // attribute is seen here.
        return mapping == null || mapping.path().length == 0 ? ROOT : mapping.path();
    }
}
