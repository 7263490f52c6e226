/*
 * Bridges a .NET control container to JavaFX. RetrieveScene must run first, because every other
 * method reads the window it picks. ScheduleEmbedInvoke runs the embedding on the JavaFX thread.
 * RegisterFxWindowEvents forwards hiding and resizing to the container on the AWT event thread.
 * getWindowHandle reads the native handle by reflection.
 */
package com.melritia.api;

import java.awt.EventQueue;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Embedding in a JavaFX application: the .NET control is placed on the showing JavaFX window.
 */
class NControlContainerFxExt {

    /**
     * Set only by RetrieveScene and null until then. With a null window, RegisterFxWindowEvents
     * and getWindowWidth throw NullPointerException, and getWindowHandle returns -1 because its
     * catch takes every exception.
     */
    private Window window;

    /**
     * Finds the showing JavaFX window and keeps it.
     */
    boolean RetrieveScene() {
        // The first showing window in Window.getWindows order wins. With several windows open,
        // that list's order decides which one is kept.
        for (Window candidate : Window.getWindows()) {
            if (candidate.isShowing()) {
                window = candidate;
                return true;
            }
        }
        return false;
    }

    void ScheduleEmbedInvoke(final NControlContainer container) {
        // runLater returns at once. The embed runs later on the JavaFX application thread, and its
        // failures are only printed, never reported to the caller.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    container.invokeFxEmbed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void RegisterFxWindowEvents(final NControlContainer container) {
        window.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // JavaFX delivers this on its own thread. Close is queued on the AWT event thread
                // instead, so it runs some time after the window has hidden.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        container.Close();
                    }
                });
            }
        });
        // One listener serves both width and height. A resize that changes both fires it twice and
        // queues two resize calls.
        ChangeListener<Number> resized = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        container.resize();
                    }
                });
            }
        };
        // Registration adds listeners each time it is called, so calling it twice doubles every
        // resize and close.
        window.widthProperty().addListener(resized);
        window.heightProperty().addListener(resized);
    }

    /**
     * The native handle of the window, read from its Glass peer, or -1 when it cannot be read.
     */
    Long getWindowHandle() {
        try {
            // getPeer is static, so invoke gets null as its target. The chain then runs peer,
            // platform window, native window, and any missing step throws into the catch below.
            Object peer = Class.forName("com.sun.javafx.stage.WindowHelper").getMethod("getPeer", Window.class).invoke(null, window);
            java.lang.reflect.Method platformWindow = peer.getClass().getMethod("getPlatformWindow");
            // getMethod finds public methods, but the class found at run time may itself be
            // inaccessible. setAccessible lets invoke pass in that case.
            platformWindow.setAccessible(true);
            Object glassWindow = platformWindow.invoke(peer);
            java.lang.reflect.Method nativeWindow = glassWindow.getClass().getMethod("getNativeWindow");
            nativeWindow.setAccessible(true);
            // The cast assumes a boxed Long. Any other result raises ClassCastException, which the
            // catch below also turns into -1.
            return (Long) nativeWindow.invoke(glassWindow);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Every failure, from a missing class to denied access, ends here. The trace is
            // printed and -1 is returned, so callers must test for -1 rather than catch.
            return -1L;
        }
    }

    double getWindowWidth() {
        return window.getWidth();
    }
}
