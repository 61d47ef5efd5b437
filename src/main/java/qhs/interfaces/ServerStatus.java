package qhs.interfaces;

/**
 * 服务器状态：是否正在退出。
 */
public interface ServerStatus {

    /**
     * Marks the server as shutting down; isExiting() reports true from then on.
     */
    void setExiting();

    boolean isExiting();

}
