/*
 * STAND-IN for the .NET side of the bridge (not the product's code): the CLR engine's log, handed
 * to a delegate that Java sets.
 */
package SicsClrController.SupportingLibs;

import java.util.function.Consumer;

public class Logger {

    private static volatile Consumer<String> logger;

    public static void SetLogger(Consumer<String> action) {
        logger = action;
    }

    public static void Log(String message) {
        Consumer<String> current = logger;
        if (current != null) {
            current.accept(message);
        }
    }
}
