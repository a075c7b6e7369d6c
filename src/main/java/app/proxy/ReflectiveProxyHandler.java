package app.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.delegate.DelegateTarget;

public final class ReflectiveProxyHandler implements InvocationHandler {
    public final DelegateTarget delegate;

    public ReflectiveProxyHandler(DelegateTarget target) {
        this.delegate = target;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader classLoader = DelegateTarget.class.getClassLoader();
        try {
            // Resolve the proxied method in the delegate's class loader and forward the call to it.
            return Class.forName(method.getDeclaringClass().getName(), true, classLoader).getDeclaredMethod(method.getName(), method.getParameterTypes()).invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Rethrow the delegate's own exception so callers see it unwrapped rather than as an
            // InvocationTargetException.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            com.google.firebase.crashlytics.internal.send.a_2.o("Reflection failed for method ", method, e);
            // The proxy caller gets the failure, as UndeclaredThrowableException where the method
            // doesn't declare it.
            throw e;
        }
    }
}
