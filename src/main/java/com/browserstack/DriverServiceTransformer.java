/*
 * Rewrites the bytecode of a fixed set of Selenium classes with Javassist as the JVM loads them,
 * so that driver creation, quit and command execution call into SeleniumHandler and the SDK CLI.
 * The instrumentation API calls transform for each loaded class. isPatched filters by name, and
 * every other class gets null, which leaves it unchanged. RemoteWebDriver gets code before and
 * after its (CommandExecutor, Capabilities) constructor and before quit. HttpCommandExecutor gets
 * a hook before execute, and each listed browser driver gets one before every public constructor.
 * Any failure while patching is logged, and the class loads as it was.
 */
package com.browserstack;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.selenium.SeleniumHandler;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.LoaderClassPath;
import javassist.Modifier;

/** Patches Selenium as it loads, so that sessions go through SeleniumHandler. */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
    private static final String REMOTE_WEB_DRIVER = "org.openqa.selenium.remote.RemoteWebDriver";
    private static final String HTTP_COMMAND_EXECUTOR = "org.openqa.selenium.remote.HttpCommandExecutor";
    private static final List<String> BROWSER_DRIVERS = Arrays.asList("org.openqa.selenium.chrome.ChromeDriver",
            "org.openqa.selenium.firefox.FirefoxDriver", "org.openqa.selenium.edge.EdgeDriver",
            "org.openqa.selenium.safari.SafariDriver", "org.openqa.selenium.ie.InternetExplorerDriver",
            "org.openqa.selenium.opera.OperaDriver");
    /**
     * Opens a block of Java source so that tracking runs only while the SDK CLI is running; each
     * user appends the closing brace itself, as quit and execute do with "}\n".
     */
    private static final String CLI_RUNNING = "if (com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n";

    public void init(BrowserStackConfig config) {
        LOGGER.debug("Selenium patching set up for framework {}", config.getFramework());
    }

    /**
     * Expects a dotted class name; transform converts the JVM's slash-separated internal name
     * before calling it.
     */
    public static boolean isPatched(String className) {
        return className.equals(REMOTE_WEB_DRIVER) || className.equals(HTTP_COMMAND_EXECUTOR) || BROWSER_DRIVERS.contains(className);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A ClassFileTransformer that returns null makes no change, so classes that are not listed
        // and classes without a name pass through untouched.
        if (className == null || !isPatched(className.replace('/', '.'))) {
            return null;
        }
        String name = className.replace('/', '.');
        try {
            // A fresh pool for each class searches the system path, the defining loader (the
            // system loader stands in when the bootstrap loader passes null) and this agent's
            // loader. This lets Javassist resolve both the Selenium types and the com.browserstack
            // types named in the injected source.
            ClassPool pool = new ClassPool(true);
            pool.appendClassPath(new LoaderClassPath(loader == null ? ClassLoader.getSystemClassLoader() : loader));
            pool.appendClassPath(new LoaderClassPath(DriverServiceTransformer.class.getClassLoader()));
            // The class is built from the bytes being loaded, not looked up, so the patch applies
            // to exactly the definition the JVM is about to use.
            CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
            if (name.equals(REMOTE_WEB_DRIVER)) {
                // Only the two-argument constructor is patched; if it is absent, the lookup throws
                // into the catch below and the class stays unpatched.
                CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[]{
                        pool.get("org.openqa.selenium.remote.CommandExecutor"), pool.get("org.openqa.selenium.Capabilities")});
                // Each patch gets its own nested block, so locals declared by different patches
                // cannot clash, and the outer braces make one block for insertBefore; for patches
                // A and B the source is {\n{\nA}\n{\nB}\n}.
                StringBuilder before = new StringBuilder("{\n");
                for (String patch : SeleniumHandler.getBeforeInitPatches()) {
                    before.append("{\n").append(patch).append("}\n");
                }
                constructor.insertBefore(before.append("}").toString());
                // Inserted after the constructor body, so afterDriverInit receives the fully
                // constructed driver as this.
                constructor.insertAfter(SeleniumPatchUtils.wrapWithTryCatch("com.browserstack.selenium.SeleniumHandler.afterDriverInit(this);\n"));
                // Tracks a QUIT PRE event carrying the driver under the key driver; the trailing
                // brace closes the CLI_RUNNING block.
                ctClass.getDeclaredMethod("quit").insertBefore(SeleniumPatchUtils.wrapWithTryCatch(CLI_RUNNING
                        + track("QUIT", "\"driver\", this") + "}\n"));
            } else if (name.equals(HTTP_COMMAND_EXECUTOR)) {
                // $1 is Javassist's name for the first parameter of execute, the command being
                // run, which is recorded under the key command.
                ctClass.getDeclaredMethod("execute").insertBefore(SeleniumPatchUtils.wrapWithTryCatch(CLI_RUNNING
                        + track("EXECUTE", "\"command\", $1") + "}\n"));
            } else {
                // Every other listed class is a browser-specific driver. $args hands all
                // constructor arguments to beforeDriverConstructor as an Object[], and
                // constructors that are not public are skipped.
                for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
                    if (Modifier.isPublic(constructor.getModifiers())) {
                        constructor.insertBefore(SeleniumPatchUtils.wrapWithTryCatch(
                                "com.browserstack.selenium.SeleniumHandler.beforeDriverConstructor($args);\n"));
                    }
                }
            }
            LOGGER.debug("Patched {}", name);
            return ctClass.toBytecode();
        } catch (Throwable e) {
            LOGGER.debug("Unable to patch {}: {}", name, UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * Builds the source of a tracking hook: a HashMap holding hook PRE, the frameworkState name
     * and the given entry, then a trackEvent call with the matching AutomationFrameworkState
     * constant. entry is spliced into put(...) as written, so it must be a key and a value in
     * source form; track("QUIT", "\"driver\", this") yields props.put("driver", this).
     */
    private static String track(String state, String entry) {
        return "java.util.HashMap props = new java.util.HashMap();\n"
                + "props.put(\"hook\", \"PRE\");\nprops.put(\"frameworkState\", \"" + state + "\");\nprops.put(" + entry + ");\n"
                + "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent("
                + "com.browserstack.v2.framework.state.AutomationFrameworkState." + state
                + ", com.browserstack.v2.framework.state.HookState.PRE, props);\n";
    }
}
