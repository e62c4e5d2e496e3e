/*
 * register builds one reflective proxy handler per signal name and installs it through
 * Signal.handle. Each name is tried on its own, so a JVM that refuses one signal still gets the
 * other handler.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.lang.reflect.Proxy;

/** On SIGINT/SIGTERM logs and exits, so the SDK's shutdown hooks end the run. */
public class ExitSignalHandler {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ExitSignalHandler.class);

    public static void register() {
        for (String name : new String[]{"INT", "TERM"}) {
            try {
                // sun.misc.Signal through reflection: javac --release 8 does not expose it
                Class<?> signalClass = Class.forName("sun.misc.Signal");
                Class<?> handlerClass = Class.forName("sun.misc.SignalHandler");
                Object handler = Proxy.newProxyInstance(ExitSignalHandler.class.getClassLoader(), new Class<?>[]{handlerClass},
                        (proxy, method, args) -> {
                            // Only handle carries a signal; hashCode answers the proxy's identity
                            // hash.
                            if (!method.getName().equals("handle")) {
                                return method.getName().equals("hashCode") ? System.identityHashCode(proxy) : null;
                            }
                            int number = (Integer) signalClass.getMethod("getNumber").invoke(args[0]);
                            LOGGER.info("Received SIG{}, ending the run", name);
                            // The exit status is 128 plus the signal number, the shell convention,
                            // so where SIGTERM is 15 the status is 143.
                            System.exit(128 + number);
                            return null;
                        });
                signalClass.getMethod("handle", signalClass, handlerClass)
                        .invoke(null, signalClass.getConstructor(String.class).newInstance(name), handler);
            } catch (Throwable e) {
                // Any failure, such as a JVM without sun.misc.Signal or a signal it reserves, is
                // only logged at debug and leaves the default handling in place.
                LOGGER.debug("Unable to handle SIG{}: {}", name, e.toString());
            }
        }
    }
}
