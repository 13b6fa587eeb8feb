package unnamed;

public interface CallGate
{
    boolean isCallAllowed(String matrixId);

    /**
     * The rows' data changed; redraw them.
     */
    void onDataChanged();
}
