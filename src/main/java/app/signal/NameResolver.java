package app.signal;

/**
 * NameResolver Class
 * <p/>
 * Resolves a resource name to a LookupResource.
 */
public interface NameResolver {

    /**
     * Resolves specified resource
     */
    public LookupResource resolve(String resource);

}
