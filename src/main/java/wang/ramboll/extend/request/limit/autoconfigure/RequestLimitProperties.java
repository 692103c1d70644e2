/*
 * Binds the wang.ramboll.request.limit.* settings that RequestLimitAutoConfiguration reads when it
 * registers the interceptor. The comma-separated controller packages both switch the feature on
 * and drive the annotation scan. The other settings choose what a limited request gets back: a
 * user bean, an instantiated class, or a code and message pair.
 */
package wang.ramboll.extend.request.limit.autoconfigure;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = RequestLimitProperties.WANG_RAMBOLL_PREFIX)
public class RequestLimitProperties {

    public static final String WANG_RAMBOLL_PREFIX = "wang.ramboll.request.limit";

    /**
     * controller 的包路径
     */
    private String controllerPackages = "";

    /**
     * When set and use-fail-return-bean is false, the class is instantiated with its no-argument
     * constructor and used as the rejection object.
     */
    private Class defaultLimitReturnClass = null;

    /**
     * When true, the rejection object comes from the bean named
     * wang.ramboll.request.limit.defaultLimitReturnBean, and the class, code and message settings
     * are ignored.
     */
    private boolean useFailReturnBean = false;

    /**
     * Used with the message below only when neither a return bean nor a return class applies.
     */
    private int defaultLimitReturnCode = -1;

    private String defaultLimitReturnMessage = "Request frequency limited.";

    private String[] controllerPackageArray = new String[0];

    /**
     * Blank or unset packages disable limiting, and the default "" means it is off until
     * configured.
     */
    public boolean isEnable() {
        return StringUtils.isNotBlank(this.controllerPackages);
    }

    public String getControllerPackages() {
        return controllerPackages;
    }

    public void setControllerPackages(String controllerPackages) {
        this.controllerPackages = controllerPackages;
        // Splits on commas and trims each package. The array changes only through this setter and is
        // empty by default.
        this.controllerPackageArray = StringUtils.stripAll(controllerPackages.split(","));
    }

    public Class getDefaultLimitReturnClass() {
        return defaultLimitReturnClass;
    }

    public void setDefaultLimitReturnClass(Class defaultLimitReturnClass) {
        this.defaultLimitReturnClass = defaultLimitReturnClass;
    }

    public int getDefaultLimitReturnCode() {
        return defaultLimitReturnCode;
    }

    public void setDefaultLimitReturnCode(int defaultLimitReturnCode) {
        this.defaultLimitReturnCode = defaultLimitReturnCode;
    }

    public String getDefaultLimitReturnMessage() {
        return defaultLimitReturnMessage;
    }

    public void setDefaultLimitReturnMessage(String defaultLimitReturnMessage) {
        this.defaultLimitReturnMessage = defaultLimitReturnMessage;
    }

    /**
     * Returns the internal array itself, which the scanner uses as its package list.
     */
    public String[] getControllerPackageArray() {
        return controllerPackageArray;
    }

    public boolean isUseFailReturnBean() {
        return useFailReturnBean;
    }

    public void setUseFailReturnBean(boolean useFailReturnBean) {
        this.useFailReturnBean = useFailReturnBean;
    }
}
