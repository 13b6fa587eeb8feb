package unnamed;

public interface CallGate
{
    boolean isCallAllowed(String matrixId);

    void reset();
}
