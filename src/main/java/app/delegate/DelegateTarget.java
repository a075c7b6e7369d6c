package app.delegate;

/**
 * The type of a delegate that ReflectiveProxyHandler forwards proxied calls to. The caller hands
 * the delegate in; it also implements the proxied interfaces.
 */
public interface DelegateTarget {
}
