/*
 * Hosts a remote control inside Swing by placing an NControlContainer in the centre of a
 * border-layout panel. When the panel is resized, the container's resize is called. Before each
 * paint, the container's native window is limited to the panel's visible rectangle through the
 * helper type's SetWindowRgn. Focus requests and user-control lookups are passed to the container.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.peer.ComponentPeer;
import java.lang.reflect.Field;

import javax.swing.JPanel;

public class NControlJContainer extends JPanel {

    private static final long serialVersionUID = 1L;
    private NControlContainer container;
    private NType embedControlHelper;

    public NControlContainer getNControlContainer() {
        return container;
    }

    public void configureTabFocus(NObject firstFocus, NObject lastFocus) {
        container.configureTabFocus(firstFocus, lastFocus);
    }

    public NControlJContainer(NObject control) throws MelritiaException {
        // The container is created before the resize listener is added, so the listener never sees
        // a null container.
        container = new NControlContainer(control);
        setLayout(new BorderLayout());
        add(container, BorderLayout.CENTER);
        // The helper type is looked up once here and reused by every paint.
        embedControlHelper = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                container.resize();
            }
        });
    }

    @Override
    public void paint(Graphics g) {
        Rectangle vr = getVisibleRect();
        try {
            // A handle of -1 means no native window could be found, and then no region is set.
            Long handle = getHandle(container);
            if (handle != -1L) {
                embedControlHelper.invoke(
                        "SetWindowRgn",
                        handle,
                        (int) vr.getX(),
                        (int) vr.getY(),
                        (int) vr.getWidth(),
                        (int) vr.getHeight()
                );
            }
        } catch (MelritiaException ex) {
            ex.printStackTrace();
        }
        // The region is set before Swing paints, so painting runs with the new clip already in
        // place.
        super.paint(g);
    }

    @Override
    public void requestFocus() {
        container.requestFocus();
    }

    public NObject getUserControl() {
        return container.getUserControl();
    }

    private static long getHandle(Component c) {
        try {
            // The hwnd field is read by reflection from the Windows peer class; on other toolkits
            // that class lookup fails and the catch returns -1.
            Class<?> cl = Class.forName("sun.awt.windows.WComponentPeer");
            Field f = cl.getDeclaredField("hwnd");
            f.setAccessible(true);
            ComponentPeer cp = sun.awt.AWTAccessor.getComponentAccessor().getPeer(c);
            // A component that has no peer yet, for example one not yet displayable, has no native
            // window.
            if (cp == null) {
                return -1L;
            }
            return f.getLong(cp);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Parent window native handle cannot be retrieved.");
        }
        return -1L;
    }

}
