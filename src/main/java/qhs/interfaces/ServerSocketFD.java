package qhs.interfaces;

/**
 * 服务器套接字文件描述符（Linux实现，见app.connection.SelectorFactory）。
 */
public interface ServerSocketFD
{
}
