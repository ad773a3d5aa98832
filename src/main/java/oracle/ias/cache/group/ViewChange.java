package oracle.ias.cache.group;

/**
 * The view before and after a view change, handed to the application.
 */
public class ViewChange
{
    public View oldView;
    public View newView;

    public ViewChange(View oldView, View newView)
    {
        this.oldView = oldView;
        this.newView = newView;
    }

    public String toString()
    {
        return new String("oldView=" + oldView + " newView=" + newView);
    }
}
