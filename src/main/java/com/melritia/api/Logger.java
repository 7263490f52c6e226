/*
 * Sends log text to standard output and also appends it to a file when a file path is set. Each
 * Logger instance adds its class's simple name and checks the shared debug switch, and the static
 * log methods do the writing. When debug is already on, setFilePath also gives the remote logger a
 * delegate that feeds its single string argument into log(String). So setDebug(true) must be
 * called before setFilePath for remote messages to arrive.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

class Logger implements ILogger {
    private String className;
    private static String filePath = null;

    public static void setFilePath(String path) {
        Logger.filePath = path;
        try {
            // The switch is checked only here, so turning debug on afterwards does not register
            // the delegate.
            if (Logger.debugMode) {
                NType stringType = Melritia.getType("String");
                NType actionType = Melritia.getType("Action`1", stringType);
                NType loggerType = Melritia.getType("SicsClrController.SupportingLibs.Logger");
                loggerType.invoke("SetLogger", new NDelegate(actionType) {
                    @Override
                    public void delegateCalled(Object[] arguments) {
                        Logger.log((String)arguments[0]);
                    }
                });
            }
        } catch (MelritiaException e) {
            e.printStackTrace();
        }
    }

    private static void log(String message) {
        System.out.println(message);
        // A null or empty path means the message goes to the console only.
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        // The file is opened in append mode and closed after each message, so no writer stays open
        // between calls.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)))) {
            out.println(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void log(Exception ex) {
        ex.printStackTrace();
        if (filePath == null || filePath.isEmpty()) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)))) {
            ex.printStackTrace(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Logger(Class type) {
        className = type.getSimpleName();
    }

    private static boolean debugMode = false;

    public static void setDebug(boolean state) {
        debugMode = state;
    }

    public void Debug(String message) {
        if (debugMode) {
            Logger.log(className + ": " + message);
        }
    }

    public void Debug(String messageCode, NException ex) {
        if (Logger.debugMode) {
            Logger.log(messageCode + " Error");
            Logger.log(ex);
            // Only the first inner exception is logged; deeper ones are not walked.
            if (ex.getInnerException() != null) {
                Logger.log(ex.getInnerException());
            }
        }
    }

    public void Debug(String messageCode, MelritiaException ex) {
        if (Logger.debugMode) {
            Logger.log(ex);
        }
    }

}
