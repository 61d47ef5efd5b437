package qhs.interfaces;

/**
 * 套接字文件描述符（Linux实现）。
 */
public interface SocketFD
{
}
