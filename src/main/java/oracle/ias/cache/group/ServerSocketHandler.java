package oracle.ias.cache.group;

/**
 * The thread that serves the server socket of a <code>ServerSocketEndPoint</code>.
 */
interface ServerSocketHandler
{
    void start();

    void stopit();
}
