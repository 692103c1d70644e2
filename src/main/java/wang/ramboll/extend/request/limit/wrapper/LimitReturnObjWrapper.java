package wang.ramboll.extend.request.limit.wrapper;

/**
 * Holds the limit response object that the interceptor writes.
 */
public class LimitReturnObjWrapper {

    private Object obj;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
