/*
 * LogCategory subclass whose forClass returns the LogManager logger named by the class's fully
 * qualified name.
 */
package app.signal;

public class LookupResource extends LogCategory {
    private static final String className = LookupResource.class.getName();
    
    public LookupResource(String name) {
        super(name);
    }
    
    public static LookupResource forClass(Class clazz) {
        return LogManager.getLogger(clazz.getName());
    }
}
