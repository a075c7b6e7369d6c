/*
 * Checks ReflectiveProxyHandler through a real java.lang.reflect.Proxy over Greeter. A call
 * reaches Delegate and returns its result, and an exception the delegate throws reaches the caller
 * as the same instance. A method from a class that cannot be found by name fails with
 * ClassNotFoundException and is logged exactly once, carrying that exception.
 */
package app.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.delegate.DelegateTarget;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ReflectiveProxyHandlerTest {
    public interface Greeter {
        String greet(String name);
    }

    static class Delegate implements DelegateTarget, Greeter {
        /**
         * One shared instance, so assertSame can tell the delegate's own exception from a wrapper
         * or a copy.
         */
        static final IllegalStateException FAILURE = new IllegalStateException("failed");

        @Override
        public String greet(String name) {
            // An empty name is the trigger the failure test uses.
            if (name.isEmpty()) {
                throw FAILURE;
            }
            return "Hello, " + name;
        }
    }

    private final ReflectiveProxyHandler handler = new ReflectiveProxyHandler(new Delegate());
    private final Greeter proxy = (Greeter) Proxy.newProxyInstance(
            Greeter.class.getClassLoader(), new Class<?>[] {Greeter.class}, handler);

    @Test
    public void callIsForwardedToTheDelegate() {
        assertEquals("Hello, Ann", proxy.greet("Ann"));
    }

    @Test
    public void delegateExceptionComesOutUnwrapped() {
        assertSame(Delegate.FAILURE, assertThrows(IllegalStateException.class, () -> proxy.greet("")));
    }

    @Test
    public void unresolvableCallIsLoggedAndFails() throws Throwable {
        // A lambda's class is hidden: no class loader finds it by name.
        Runnable hidden = () -> { };
        Method method = hidden.getClass().getDeclaredMethod("run");
        List<LogRecord> records = new ArrayList<>();
        // Records are collected in a list, so the test can count them and compare the logged
        // throwable with the thrown one.
        Logger.getLogger("crashlytics").addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });

        // invoke is called directly with the lambda's run method, which Greeter does not declare,
        // and with an empty argument array.
        Throwable thrown = assertThrows(ClassNotFoundException.class,
                () -> handler.invoke(proxy, method, new Object[0]));
        assertEquals(1, records.size());
        assertSame(thrown, records.get(0).getThrown());
    }
}
