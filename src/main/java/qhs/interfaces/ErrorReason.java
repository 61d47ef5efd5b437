package qhs.interfaces;

/**
 * 错误原因（交给错误答复创建器的错误信息）。
 */
public interface ErrorReason {

    /**
     * Returns the error text that ErrorResponseCreaterContext.invoke receives.
     */
    String get();

}
