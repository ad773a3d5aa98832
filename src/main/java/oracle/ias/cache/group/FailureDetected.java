package oracle.ias.cache.group;

/**
 * Tells the application that the member at addr has failed.
 */
public class FailureDetected
{
    public Address addr;

    public FailureDetected(Address addr)
    {
        this.addr = addr;
    }

    public String toString()
    {
        return new String("failed=" + addr);
    }
}
