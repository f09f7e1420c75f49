package app.signal;

/**
 * Default NameResolver Class
 * <p/>
 * Wraps the resource name in a new LookupResource.
 */
public final class DefaultNameResolver implements NameResolver {

    /**
     * Resolves specified resource
     */
    @Override
    public final LookupResource resolve(String resource) {
        // Each call returns a new resource wrapping the name.
        return new LookupResource(resource);
    }

}
