package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.internal.EventsPump;
import org.apache.commons.lang.StringUtils;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FocusTraversalPolicy;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.peer.ComponentPeer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.FocusManager;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * <html>
 * <p>
 * Control container that serves as a simple host for .NET or WPF UIComponents.<br>
 * The .NET control is placed on a .NET host form that is embedded into the native window handle of this container.<br>
 * <br>
 * Each control invokes embedding upon adding to a visible ancestor control.<br>
 * </html>
 */

public class NControlContainer extends Panel {

	/**
	 * <html>
	 * Controls life cycle of internal .NET WinForms message pump.<br>
	 * Messagge pump is sharen among all instances of NControlContainer.<br>
	 * APPLICATION_SCOPE indicates message pump scope should only be stopped and started by application.<br>
	 * VISIBLE_CONTAINERS_SCOPE indicates library should automatically control message pump lifecycle depending on the number of visible NControlContainers.
	 * 
	 */
	public enum MessagePumpLifecycleScope {
		APPLICATION_SCOPE, VISIBLE_CONTAINERS_SCOPE
	};

	private static ILogger log = new Logger(NControlContainer.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Flag indicating that at least one instance of NControlContainer has been created.
	 */
	private static boolean firstCreated = false;

	/**
	 * Only used for proper window event synchronization
	 */
	private static NObject dummyForm;
	private static NObject wmEnableAdapter;

	/**
	 * Collection of containers with their closed flags
	 */
	private static Map<NControlContainer, Boolean> instances = Collections.synchronizedMap(new WeakHashMap<NControlContainer, Boolean>());

	/**
	 * Cached parent window frame
	 */
	private Component parentFrame;

	/**
	 * Form injectied into a swing component window.<br>
	 */
	private NObject host;

	/**
	 * Wrapped control used now with this container
	 */
	private NObject userControl;

	/**
	 * Embeding helper
	 */
	private NObject embedControlHelper;

	/**
	 * Flag indicates if the .NET message pump thread is running
	 */
	private static boolean pumpEventsRunning = false;

	/**
	 * ElementHost used in order to proper embed WPF elements
	 */
	private NObject elementHost;

	/**
	 * Flag indicates if events were registered on main frame
	 */
	private boolean mainFrameEventsRegistered = false;

	/**
	 * Flag indicates if events were registered on internal frame
	 */
	private boolean internalFrameEventsRegistered = false;

	/**
	 * For internal use only
	 */
	private boolean disposing = false;

	/**
	 * Flag indicates if the control was already embeded in container
	 */
	private boolean embedded = false;

	/**
	 * Flag indicates if parent is JInternalFrame. Initialized on demand.
	 * -1 = unselected
	 * 0 = no
	 * 1 = yes
	 */
	private int isJInternalFrame = -1;

	/**
	 * JavaFX extensions reference. When available embeeging into JavaFX scene is invoked instead of swing one
	 */
	private NControlContainerFxExt fxExt;

	private NObject firstFocusItem;
	private NObject lastFocusItem;
	private Panel currentPanel;
	private boolean wpf = false;

	/**
	 * For internal use only. Do not alter.
	 */
	private static NType embedControlHelperType;

	/**
	 * Proxy methods that simplifies code of user by directing calls toward user control
	 */
	public <T> T invoke(String methodName, Object... parameters) throws MelritiaException {
		return this.userControl.invoke(methodName, parameters);
	}

	public <T> T invoke(String methodName) throws MelritiaException {
		return this.userControl.invoke(methodName);
	}

	public NObject set(String fieldName, Object fieldValue) throws MelritiaException {
		return this.userControl.set(fieldName, fieldValue);
	}

	/**
	 * 
	 * @param typeName
	 *            Name of a type to create with Melritia<br>
	 *            <i>NControlContainer</i> will host an object of desired type.<br>
	 *            Keep in mind that the type must be referenced from Melritia in order to be created with <i>typeName</i>.
	 * @throws MelritiaException
	 */
	public NControlContainer(String typeName) throws MelritiaException {
		this(Melritia.New(typeName));
	}

	/**
	 * Loads existing instance of .NET <b>UIComponent</b> that will be hosted inside the
	 * <i>NControlContainer</i>.<br>
	 * Keep in mind to add reference to .NET assembly to enable creation of <i>UIComponent</i> in current assembly.<br>
	 * In order to do so use static method <i>Melritia.addReference(path)</i>.
	 * 
	 * @param userControlArg
	 *            Instance of .NET <b>UIComponent</b>, UI component that will be available on <i>NControlContainer</i>.
	 */
	public NControlContainer(NObject userControlArg) {
		// Exceptions from construct() are printed, not rethrown, so a container can exist with
		// only part of its setup done.
		try {
			construct(userControlArg);
		} catch (MelritiaException e) {
			e.printStackTrace();
		}
	}

	protected void construct(NObject userControlArg) throws MelritiaException {

		// Restart the message pump when a container is created after all previous ones were closed
		
		if (firstCreated && (all(instances.values()) || instances.size() == 0)) {
			PumpWinFormsEventsWithPause();
		}

		// Only after PumpWinFormsEvents is called
		// Current instance is added to the collection. Otherwise the mechanism
		// used for the message pumping would end before the pumping is started
		instances.put(this, false);

		if (!firstCreated) {
			firstCreated = true;
		}

		this.userControl = userControlArg;

		this.currentPanel = this;

		this.setFocusable(true);

		this.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent arg0) {
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				log.Debug("JNCJC03: Focus lost.");
			}
		});

		embedControlHelper = Melritia.New("SicsClrController.SupportingLibs.EmbedControlHelper");

		// HierarchyListener is used to detect when the container is added to or removed from
		// a window and to embed the user control once the parent window is visible.

		this.addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent arg0) {
				log.Debug("01: Hierarchy changed");

				// checkAncestor() ignores the cached parentFrame, so removal from a window is
				// noticed even while the cache still holds the old parent.
				if (checkAncestor() == null) {
					log.Debug("02: Ancestor is null. Clearing Parent Window Handlers...");
					clearParentWindowHandlers();
					parentFrame = null;
					Close();
				}

				// NO PARENT HANDLE... SKIP I.E. FOR JAVAFX
				if (getAncestor() == null)
					return;

				// retrieving parent window
				Component mainFrame = getMainFrame();

				if (mainFrame != null)
					log.Debug("Main frame visible: " + mainFrame.isVisible());

				// EMBEDDING:
				// Current control is embeded into native handle of main window.
				// It will be resized accordingly to the size of current control or container

				if (!embedded && !disposing && getAncestor().isVisible() && currentPanel.isVisible() && mainFrame != null && mainFrame.isVisible()) {
					log.Debug("03: Embedding UI component in parent window...");
					embed();
				} else if (embedded && mainFrame != null && mainFrame.isVisible()) {
					mainFrame.setVisible(true);
					resize();
				}

				if (mainFrame != null)
					log.Debug("04: Parent window is: " + mainFrame.getName());
				else
					log.Debug("04: Parent window is null");

				registerMainFrameEvents();
				registerInternalFrameEvents();
			}
		});

	}

	/**
	 * When parent is closed all parent handlers need to be removed.
	 * Handlers are used in control for the sake of proper resizing and hierarchy
	 * changed recognition.
	 */
	private void clearParentWindowHandlers() {
		// retrieving reference to main frame
		Component mainFrame = getMainFrame();

		if (mainFrame != null) {
			log.Debug("05: Clearing parent windoow events listeners... Window: " + mainFrame.getName());
		} else {
			log.Debug("05: Clearing parent windoow events listeners... Window: null");
		}

		// The registration flag is cleared only when the listener could actually be removed from a
		// Window.
		if (mainFrameEventsRegistered) {
			// retrieving reference to the parent window
			// In order to register events listeners "Window" itself is needed
			if (mainFrame != null && (mainFrame instanceof Window)) {
				((Window) mainFrame).removeWindowListener(mainWindowAdapter);
				mainFrameEventsRegistered = false;
				log.Debug("06: Main window WindowAdapter removed.");
			}
		}

		log.Debug(": Clearing focus manager handlers");
		if (focusManager != null) {
			if (focusPropertyChangeListener != null) {
				log.Debug("Focus Manager was set. Removing listener...");
				focusManager.removePropertyChangeListener(focusPropertyChangeListener);
			}
		}

		focusPropertyChangeListener = null;
		focusManager = null;
		previousFocusComponent = null;
		
		if (getAncestor() != null) {
			if (getAncestor() instanceof JInternalFrame) {
				JInternalFrame jfr = (JInternalFrame) getAncestor();
				jfr.removeInternalFrameListener(internalFrameListener);
				log.Debug("07: Internal frame internalFrameListener removed.");
			}

			getAncestor().removeComponentListener(componentListener);
			log.Debug("08: Top ancestor component listener removed.");
		}

		mainWindowAdapter = null;
		internalFrameListener = null;
		componentListener = null;
		internalFrameEventsRegistered = false;
	}

	/**
	 * <html>
	 * Creates the .NET host form and places the user control (or a WPF ElementHost wrapping it) inside.<br>
	 * 
	 * @throws MelritiaException
	 */
	private void initializeHost() throws MelritiaException {
		if (host == null) {

			// This marks the container open again before pumping, so that after a Close() and a
			// re-embed the pump loop does not count it as closed.
			instances.put(this, false);

			if (!pumpEventsRunning) {
				PumpWinFormsEventsWithPause();
			}

			NObject controlType = Melritia.New("System.Windows.Forms.Control");

			host = Melritia.New("SicsClrController.SupportingLibs.NControlContainerForm");
			log.Debug(": New NCCF created oid: " + host.getOid());

			// Java mnemonics are handed to the host only when it is created. Keys registered later
			// reach the next host, not the current one.
			host.invoke("RegisterJavaMnemonic", (Object) registeredJavaMnemonics.toArray(new String[0]));

			try {
				log.Debug(": setting focus items");
				// The first and last focus items are also read only at host creation. A later
				// configureTabFocus() still affects setFocusAfterTab() on the Java side.
				host.invoke("SetFocusItems", firstFocusItem, lastFocusItem);
				host.addEventListener("FocusNextItem", new INEventListener() {
					@Override
					public void eventOccurred(Object[] arg0) {
						log.Debug(": focus next item called");
						moveFocusBackToJavaUI(true);
					}

					@Override
					protected void finalize() throws Throwable {
						log.Debug("FocusNextITem listener finalized **************");

						super.finalize();
					}
				});

				host.addEventListener("FocusPreviousItem", new INEventListener() {
					@Override
					public void eventOccurred(Object[] arg0) {
						log.Debug(": focus previous item called");
						moveFocusBackToJavaUI(false);
					}

					@Override
					protected void finalize() throws Throwable {
						log.Debug("FocusPreviousItem listener finalized **************");

						super.finalize();
					}
				});
			} catch (MelritiaException e) {
				e.printStackTrace();
			}

			// A user control that is not a WinForms Control is treated as WPF. It is hosted
			// through an ElementHost, and the wpf flag stays set for the life of this container.
			Boolean isTypeOfControl = (Boolean) ((NObject) controlType.invoke("GetType")).invoke("IsAssignableFrom", new Object[] { userControl.invoke("GetType") });

			if (!isTypeOfControl) {

				wpf = true;

				// An existing ElementHost is reused unless it is disposed. When not disposing,
				// Close() disposes it, so after a close a new one is created.
				if (elementHost == null || (Boolean) elementHost.get("IsDisposed")) {
					elementHost = Melritia.New("System.Windows.Forms.Integration.ElementHost");
					elementHost.set("Dock", new NEnum("DockStyle", "Fill"));
					elementHost.set("Child", userControl);

				} else {
					elementHost.set("Child", userControl);
				}

				host.getRef("Controls").invoke("Add", elementHost);

			} else {
				userControl.set("Dock", new NEnum("DockStyle", "Fill"));
				host.getRef("Controls").invoke("Add", userControl);
			}

			host.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));
			host.addEventListener("AnywhereClicked", new INEventListener() {

				@Override
				public void eventOccurred(Object[] arg0) {

					// request focus on container
					currentPanel.requestFocusInWindow();

					// NO PARENT HANDLE... SKIP I.E. FOR JAVAFX
					if (getAncestor() == null || !getAncestor().isVisible())
						return;

					try {
						if (getAncestor() instanceof JInternalFrame) {
							JInternalFrame jfr = ((JInternalFrame) getAncestor());
							if (!jfr.isSelected())
								jfr.setSelected(true);
						}
					} catch (PropertyVetoException e) {
						e.printStackTrace();
					}

				}
			});

			// Events that are fired by .NET that uses OnActivated() internally
			host.addEventListener("Activated", new INEventListener() {

				@Override
				public void eventOccurred(Object[] arg0) {

					// request focus on container
					currentPanel.requestFocusInWindow();

					log.Debug("09: .NET control activated called.");

					// When the host is not the foreground window, toggle TabStop and Enabled
					// of a WinForms control so that .NET refreshes its focus state

					try {
						if (!(Boolean) Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("IsForegroundWindow", host)) {

							if (!wpf) {
								Boolean isTabStop = (Boolean) userControl.get("TabStop");
								userControl.set("TabStop", false);
								userControl.set("Enabled", false);
								userControl.set("Enabled", true);
								userControl.set("TabStop", isTabStop);
							}
						}
					} catch (MelritiaException e) {
						e.printStackTrace();
					}

					// NO PARENT HANDLE... SKIP I.E. FOR JAVAFX
					if (getAncestor() == null || !getAncestor().isVisible())
						return;

					try {
						if (getAncestor() instanceof JInternalFrame) {
							JInternalFrame jfr = ((JInternalFrame) getAncestor());
							if (!jfr.isSelected())
								jfr.setSelected(true);
						}
					} catch (PropertyVetoException e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	private void moveFocusBackToJavaUI(boolean forward) {

		log.Debug("JNCJC01: Transfering focus back to Java...");

		Component next = forward ? findNextFocus() : findPreviousFocus();

		log.Debug("JNCJC01: Next component is: " + next.getName() + " " + next.toString() + " " + next.getClass().getName());

		next.requestFocus();
		next.requestFocusInWindow();

		// CHECK IF FOCUS CAN BE ASSOCIATED WITH PARENT WINDOW
		Component parentWindow = getAncestor();

		if (parentWindow != null && (parentWindow instanceof Window)) {
			Window window = ((Window) parentWindow);
			
			// The window is made always-on-top for a moment so toFront() raises it above the .NET
			// host window, then the flag is restored.
			window.setAlwaysOnTop(true);
			
			window.requestFocus();
			window.requestFocusInWindow();
			window.toFront();
			window.setVisible(true);

			next.requestFocus();
			next.requestFocusInWindow();
					
			window.setAlwaysOnTop(false);

			try {
				log.Debug("JNCJ: Calling set focus on dialog");
				log.Debug("JNCJC: Setting focus: " + getHandle(window));
				// Native focus is also set on the window handle, in addition to the Java focus
				// requests above.
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("SetFocus", getHandle(window));
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}

	}

	public void ActivateParentJavaWindow() {

		// CHECK IF FOCUS CAN BE ASSOCIATED WITH PARENT WINDOW
		Component parentWindow = getAncestor();

		if (parentWindow != null && (parentWindow instanceof Window)) {
			Window window = ((Window) parentWindow);
			window.setAlwaysOnTop(true);

			window.requestFocus();
			window.requestFocusInWindow();
			window.toFront();
			window.setVisible(true);

			window.setAlwaysOnTop(false);

			
			
			try {
				log.Debug("JNCJ: Calling set focus on dialog");
				log.Debug("JNCJC: Setting focus: " + getHandle(window));
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("SetFocus", getHandle(window));
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}

	}

	private Component findNextFocus() {

		Component container = this;

		// When wrapped in an NControlJContainer, traversal starts from the wrapper, the component
		// that sits in the Swing focus cycle.
		if (getParent() instanceof NControlJContainer)
			container = getParent();

		Container root = container.getFocusCycleRootAncestor();
		FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
		// Takes the component two steps after the container. If either step yields null, the
		// root's default component is used.
		Component nextFocus = policy.getComponentAfter(root, container);

		if (nextFocus != null) {
			nextFocus = policy.getComponentAfter(root, nextFocus);
		}

		if (nextFocus == null) {
			nextFocus = policy.getDefaultComponent(root);
		}

		return nextFocus;

	}

	private Component findPreviousFocus() {

		Component container = this;

		if (getParent() instanceof NControlJContainer)
			container = getParent();

		Container root = container.getFocusCycleRootAncestor();
		FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
		Component previousFocus = policy.getComponentBefore(root, container);

		if (previousFocus == null) {
			previousFocus = policy.getDefaultComponent(root);
		}

		return previousFocus;

	}

	/**
	 * For a Frame or JDialog ancestor this returns the cached ancestor itself, which getAncestor()
	 * has just filled. Otherwise it returns the nearest Frame around the ancestor, for example the
	 * frame holding a JInternalFrame.
	 */
	private Component getMainFrame() {
		Component ancestor = getAncestor();
		if (ancestor instanceof Frame) {
			return parentFrame;
		}

		if (ancestor instanceof JDialog) {
			return parentFrame;
		}

		return SwingUtilities.getAncestorOfClass(Frame.class, getAncestor());
	}

	/**
	 * Returns reference to .NET hosted control instance e.g. <i>UIControl</i>, that will be available on a
	 * <i>NControlContainer</i>.<br>
	 * 
	 * @return Userconstol NObject
	 */
	public NObject getUserControl() {
		return userControl;
	}

	/**
	 * For internal use by package only.
	 */
	protected void Close() {

		try {

			log.Debug("Closing...");

			if (instances.containsKey(this))
				instances.put(this, true);

			// The host only exists between embed and close. Calling Close() a second time only
			// marks the container closed and logs.
			if (host != null) {
				host.releaseEventsSubscriptions();

				// NO PARENT HANDLE... SKIP I.E. FOR JAVAFX
				if (getAncestor() != null && !getAncestor().isDisplayable())
					clearParentWindowHandlers();

				parentFrame = null;

				// The user control, or the ElementHost wrapping it, is taken out of the form
				// before the form is disposed. Disposing a WinForms form also disposes the
				// controls it still contains, and this control must survive to be hosted again.
				if (elementHost != null) {
					host.getRef("Controls").invoke("Remove", elementHost);
					// Clearing Child detaches the WPF element, so a later ElementHost can take it
					// as its child.
					elementHost.set("Child", null);
				} else {
					host.getRef("Controls").invoke("Remove", userControl);
				}

				// This is skipped once the finalizer has set disposing. In that case the form and
				// ElementHost are neither closed nor disposed from here.
				if (!disposing) {
					log.Debug("Calling close and dispose on form");
					host.invoke("Close");
					host.invoke("Dispose");
					if (elementHost != null) {
						elementHost.invoke("Dispose");
					}
				}

				// A null host makes the next initializeHost() build a new form, and the next embed()
				// embed it.
				host = null;
				embedded = false;

			} else {
				log.Debug("Host is already null");
			}

		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}
	}

	protected void invokeFxEmbed() throws MelritiaException {
		initializeHost();

		Long canvaHwnd = fxExt.getWindowHandle();

		// -1 comes from getHandle() and means no handle was available. The Long is unboxed for
		// this comparison.
		if (canvaHwnd != -1) {
			try {
				embedded = (boolean) embedControlHelper.invoke("EmbedControl", canvaHwnd, host);
				int left = -getLocationOnScreen().x;
				// Left is the negated screen x less half the window width. For example, x 300 and
				// width 800 give -300 - 400 = -700.
				host.set("Left", left - (int) (fxExt.getWindowWidth() / 2.0));
				host.set("Top", 0);

			} catch (MelritiaException e1) {
				e1.printStackTrace();
			}
		}

		// The flag is reset so that registerMainFrameEvents() runs the JavaFX registration even if
		// registration already happened.
		if (fxExt != null) {
			mainFrameEventsRegistered = false;
			registerMainFrameEvents();
		}

	}

	private WindowAdapter mainWindowAdapter;
	private InternalFrameListener internalFrameListener;
	private ComponentListener componentListener;
	private PropertyChangeListener focusPropertyChangeListener;
	private KeyboardFocusManager focusManager;

	// Registers the JInternalFrame listener (when the ancestor is a JInternalFrame)
	// and the component listener on the ancestor used for re-embedding and resizing.
	private void registerInternalFrameEvents() {

		if (internalFrameEventsRegistered)
			return;

		internalFrameEventsRegistered = true;

		log.Debug("10: Registering internal frame events listeners.");

		if (getAncestor() instanceof JInternalFrame) {
			log.Debug("10: Parent JInternalFrame detected.");

			JInternalFrame jfr = ((JInternalFrame) getAncestor());

			internalFrameListener = new InternalFrameListener() {

				@Override
				public void internalFrameActivated(InternalFrameEvent arg0) {

				}

				@Override
				public void internalFrameClosed(InternalFrameEvent arg0) {

				}

				@Override
				public void internalFrameClosing(InternalFrameEvent arg0) {
					Close();
				}

				@Override
				public void internalFrameDeactivated(InternalFrameEvent arg0) {

					try {
						// The form is shown and hidden at once. Being invisible, it leaves nothing
						// on screen.
						dummyForm.invoke("Show");
						dummyForm.invoke("Hide");
					} catch (MelritiaException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void internalFrameDeiconified(InternalFrameEvent arg0) {
					// Re-embed and resize the host after the frame is restored

					if (!disposing) {
						embed();
						resize();
					}
				}

				@Override
				public void internalFrameIconified(InternalFrameEvent arg0) {

				}

				@Override
				public void internalFrameOpened(InternalFrameEvent arg0) {

				}

			};

			jfr.addInternalFrameListener(internalFrameListener);
		}

		final NControlContainer thisContainer = this;

		log.Debug("11: Adding global component listener for parent.");

		componentListener = new ComponentListener() {

			@Override
			public void componentShown(ComponentEvent e) {
				// A native handle that differs from the one used at the last embed means the peer
				// was recreated, so the host is embedded again into the new handle.
				Long canvaHwnd = getHandle(thisContainer);
				log.Debug("12: Component shown container canva handle: " + NControlContainer.this.canvaHwnd + " Current handle: " + canvaHwnd);

				if (!canvaHwnd.equals(NControlContainer.this.canvaHwnd)) {
					log.Debug("13: CReembedded after handle changed.");
					embed();
					resize();
				}

			}

			@Override
			public void componentResized(ComponentEvent e) {
				log.Debug("14: Component Resized.");
				resize();
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				log.Debug("15: Component moved.");

			}

			@Override
			public void componentHidden(ComponentEvent e) {

			}
		};

		getAncestor().addComponentListener(componentListener);

	}

	private ArrayList<String> registeredMnemonics = new ArrayList<String>();
	private ArrayList<String> registeredJavaMnemonics = new ArrayList<String>();

	public void RegisterMnemonics(String[] javaMnemonicKeys, String[] dotnetMnemonicKeys) throws MelritiaException {
		for (int i = 0; i < dotnetMnemonicKeys.length; i++) {
			String key = dotnetMnemonicKeys[i];

			// A trailing numeric key gets a "D" prefix, e.g. "Alt,1" becomes "Alt,D1". The
			// caller's arrays are changed in place.
			String[] combination = key.split(",");
			if (StringUtils.isNumeric(combination[combination.length - 1])) {
				dotnetMnemonicKeys[i] = key.replaceAll(combination[combination.length - 1], "D" + combination[combination.length - 1]);
			}

		}

		for (int i = 0; i < javaMnemonicKeys.length; i++) {
			String key = javaMnemonicKeys[i];

			String[] combination = key.split(",");
			if (StringUtils.isNumeric(combination[combination.length - 1])) {
				javaMnemonicKeys[i] = key.replaceAll(combination[combination.length - 1], "D" + combination[combination.length - 1]);
			}

		}

		// .NET keys are added before the conflict check. On a conflict both lists are cleared
		// completely, including keys registered by earlier calls.
		Collections.addAll(registeredMnemonics, dotnetMnemonicKeys);

		for (int i = 0; i < javaMnemonicKeys.length; i++) {
			String key = javaMnemonicKeys[i];

			if (registeredMnemonics.contains(key)) {
				registeredMnemonics.clear();
				registeredJavaMnemonics.clear();
				throw new MelritiaException("Cannot use the same key both in .NET and Java as mnemonic shortcut");
			}
		}

		Collections.addAll(registeredJavaMnemonics, javaMnemonicKeys);

	}

	private static void setupMnemonicsSupport() {
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();

		kfm.addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);

				// KeyStroke modifiers hold both the old and the extended mask bits, so each
				// allowed combination is compared with both sets. Only Alt alone and Alt+Shift
				// qualify. Ctrl+Alt, for example, does not.
				if ((keyStroke.getModifiers() == (KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK)
						|| keyStroke.getModifiers() == (KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_MASK))
						&& keyStroke.getKeyCode() != KeyEvent.VK_ALT && !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {

					// This code checks if the pressed keystroke is supposed to be forwarded to one of the container or consumed

					String key = "";
					if (e.getKeyCode() == KeyEvent.VK_ALT)
						key = "Menu";
					else {
						key = e.getKeyChar() + "";
						key = key.toUpperCase();
					}

					String modifier = "Menu";

					if (keyStroke.getModifiers() == (KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK | KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK))
						modifier = "Menu,Shift";

					// Digits get the same "D" prefix used in RegisterMnemonics, so "Alt,D1"
					// matches a registered "Alt,1".
					if (StringUtils.isNumeric(key))
						key = "D" + key;

					// Alt+Shift+a gives the combination "Alt,Shift,A" for lookup, while SendKey
					// receives the key "A" and the modifier "Menu,Shift".
					String combination = (modifier.replaceAll("Menu", "Alt") + "," + key);

					try {
						log.Debug(": instances collection size: " + instances.size());

						for (NControlContainer container : instances.keySet()) {
							if (container != null && container.getAncestor() != null && container.getMainFrame() instanceof Window && ((Window) container.getMainFrame()).isActive()) {

								log.Debug(": instances flag state: " + instances.get(container));

								// Closed containers are skipped. Each active container that has
								// the combination registered receives the key, and the event is
								// consumed.
								if (instances.get(container)) {
									log.Debug(": container closed. skipping...");
									continue;
								}

								if (container.registeredMnemonics.contains(combination)) {
									log.Debug("44: Consuming");

									e.consume();
									log.Debug("45: Sending key: " + combination);
									embedControlHelperType.invoke("SendKey", container.host, key, modifier);
								} else {
									log.Debug(": container has no mnemonics registered. skipping...");
								}

							}

						}

					} catch (NException ne) {
						log.Debug("16:", ne);
					} catch (MelritiaException je) {
						log.Debug("17:", je);
					}

				} else if (keyStroke.getKeyCode() == KeyEvent.VK_TAB && !e.isConsumed() && e.getID() == KeyEvent.KEY_PRESSED) {
					// TAB SUPPORT
					 log.Debug("Tab detected.");
					
					if (keyStroke.getModifiers() == 0) {

						log.Debug("Tab detected without shift.");

						Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
						if (focusOwner != null) {
							Container root = focusOwner.getFocusCycleRootAncestor();
							if (root != null) {
								FocusTraversalPolicy policy = root.getFocusTraversalPolicy();
								if (policy != null) {
									Component nextFocus = policy.getComponentAfter(root, focusOwner);
									// Tab is taken over only when the next focus target is a
									// container. That container then moves focus into its .NET
									// items; one without tab focus items leaves Tab to Swing.
									if (nextFocus != null && (nextFocus instanceof NControlJContainer || nextFocus instanceof NControlContainer)) {
										log.Debug("Current focus owner: " + focusOwner.toString() + " next: " + nextFocus.toString());
										if (nextFocus instanceof NControlJContainer) {
											NControlJContainer ncjc = (NControlJContainer) nextFocus;
											ncjc.getNControlContainer().setFocusAfterTab();
											if (ncjc.getNControlContainer().firstFocusItem != null)
												e.consume();
										} else if (nextFocus instanceof NControlContainer) {
											NControlContainer ncjc = (NControlContainer) nextFocus;
											ncjc.setFocusAfterTab();
											if (ncjc.firstFocusItem != null)
												e.consume();
										}

									}
								} else {
									log.Debug("There is no focus travelsal policy. Skipping tab support.");
								}
							} else {
								log.Debug("There is no focus cycle root ancestor. Skipping tab support.");
							}
						} else {
							log.Debug("There is no focus owner. Skiping tab usage..");
						}

					} else if (keyStroke.getModifiers() == (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.SHIFT_MASK)) {

						log.Debug("Shift Tab detected.");

						// SHIFT TAB SUPPORT
						Component focusOwner = FocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
						Container root = focusOwner.getFocusCycleRootAncestor();
						FocusTraversalPolicy policy = root.getFocusTraversalPolicy();

						Component previousFocus = policy.getComponentBefore(root, focusOwner);

						if (previousFocus != null && (previousFocus instanceof NControlJContainer || previousFocus instanceof NControlContainer))

						{
							if (previousFocus instanceof NControlJContainer) {
								NControlJContainer ncjc = (NControlJContainer) previousFocus;
								ncjc.getNControlContainer().setFocusAfterTab();
								if (ncjc.getNControlContainer().firstFocusItem != null)
									e.consume();
							} else if (previousFocus instanceof NControlContainer) {
								NControlContainer ncjc = (NControlContainer) previousFocus;
								ncjc.setFocusAfterTab();
								if (ncjc.firstFocusItem != null)
									e.consume();
							}

						}

					}

				}

				// Returning false lets the event continue, but a consumed event is still marked as
				// consumed.
				return false; // pass the event to other listeners

			}
		});

	}

	/**
	 * For internal use only.
	 */
	private void registerMainFrameEvents() {

		// Do not register events twice
		if (mainFrameEventsRegistered)
			return;

		log.Debug("18: Registering main frame events.");

		// If JavaFX is used register events in JavaFX-way and leave othe instructions
		if (fxExt != null) {
			fxExt.RegisterFxWindowEvents(this);
			mainFrameEventsRegistered = true;
			return;
		}

		// retrieving reference to the parent window
		// In order to register events listeners "Window" itself is needed
		Component mainFrame = getMainFrame();

		// if there is no parent window return
		if (mainFrame == null || (!(mainFrame instanceof Window))) {
			return;
		}

		mainWindowAdapter = new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				log.Debug("18: Closing...");

				if (mainFrame instanceof JFrame) {
					// With DO_NOTHING_ON_CLOSE the window may stay open, so the host is kept.
					// windowClosed closes it if the window actually goes away.
					if (((JFrame) mainFrame).getDefaultCloseOperation() == JFrame.DO_NOTHING_ON_CLOSE) {
						log.Debug("19: Parent JFrame has DO_NOTHING_ON_CLOSE ignoring closure...");
						return;
					}
				}

				if (mainFrame instanceof JDialog) {
					if (((JDialog) mainFrame).getDefaultCloseOperation() == JDialog.DO_NOTHING_ON_CLOSE) {
						log.Debug("20: Parent JDialog has DO_NOTHING_ON_CLOSE ignoring closure...");
						return;
					}
				}

				Close();
			}

			@Override
			public void windowClosed(WindowEvent e) {

				if (getAncestor() != null && !getAncestor().isDisplayable()) {
					log.Debug("CLSOING NOT DISPLAYABLE ******************");
					if (currentPanel.getParent() instanceof NControlJContainer) {
						log.Debug("PARENT IS NCONTROLJCONTAINER ******************");
						// Once the window is no longer displayable, the NControlJContainer wrapper
						// is removed from its own parent before closing.
						currentPanel.getParent().getParent().remove(currentPanel.getParent());
					}
				}

				log.Debug("21: Closed.");

				Close();
				super.windowClosed(e);
			}

			@Override
			public void windowIconified(WindowEvent e) {
			}

			@Override
			public void windowActivated(WindowEvent e) {
				restoreFocus();
			}

			@Override
			public void windowDeiconified(WindowEvent e) {
				restoreFocus();
			}

			@Override
			public void windowStateChanged(WindowEvent e) {
				log.Debug("22: State changed...");

			}
		};

		((Window) mainFrame).addWindowListener(mainWindowAdapter);

		// Adding Property change listener in order to set last focus component
		// used for tab navigation support

		focusPropertyChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();
				if ("focusOwner".equals(prop)) {

					// Focus moving into a container is not recorded, so previousFocusComponent
					// stays the last Java component to hold focus.
					if (e.getNewValue() instanceof NControlContainer || e.getNewValue() instanceof NControlJContainer) {
						if (previousFocusComponent != null) {
							log.Debug(" current value of last focus component: " + previousFocusComponent.toString() + " "
									+ previousFocusComponent.getClass().getName());
						} else {
							log.Debug(" current value of last component: null");
						}
					} else {
						// Null new values are ignored, so focus leaving the application keeps the
						// previous record.
						if (e.getNewValue() != null)
							previousFocusComponent = e.getNewValue();

						if (previousFocusComponent != null) {
							log.Debug(" setting last focus component: " + previousFocusComponent.toString() + " "
									+ previousFocusComponent.getClass().getName());
						} else {
							log.Debug(" setting last focus component: null");
						}
					}

				}

			}
		};

		focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener(focusPropertyChangeListener);

		mainFrameEventsRegistered = true;

	}

	private Object previousFocusComponent;

	/**
	 * For internal use only.<br>
	 * <br>
	 * Sets the focus after tab button was pressed.
	 */
	private void setFocusAfterTab() {
		// Focuses the first .NET item when coming from the preceding Java component,
		// otherwise the last .NET item

		log.Debug("Set focus after tab");

		if (firstFocusItem != null) {
			requestFocus();

			try {
				log.Debug("Setting focus.");
				// If the last Java focus owner is the component just before this container, focus
				// came forward by Tab and goes to the first item. Otherwise it goes to the last
				// item. lastFocusItem is expected to be set whenever firstFocusItem is.
				if (previousFocusComponent == findPreviousFocus()) {
					log.Debug("focusing first item");
					firstFocusItem.invoke("Focus");
				} else {
					log.Debug("focusing last item");
					lastFocusItem.invoke("Focus");
				}
			} catch (MelritiaException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * For internal use.
	 */
	private void restoreFocus() {

		Window mainFrame = (Window) getMainFrame();

		log.Debug("46: Restore focus called");

		if (currentPanel.hasFocus()
				|| ((mainFrame.getFocusOwner() == null && mainFrame.getMostRecentFocusOwner() == currentPanel) || (mainFrame.getFocusOwner() == currentPanel))) {
			// The focus request is deferred until the current event has been handled. It runs only
			// if the panel held focus or was the window's most recent focus owner.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					currentPanel.requestFocus();

				}
			});

		}

	}

	/**
	 * HWND handle of <code>NControlContainer</code> (parent handler).
	 */
	private Long canvaHwnd = -1L;

	/**
	 * <html>For internal use by package only.<br>
	 * Embeds control inside the native parent handler.<br>
	 * <br>
	 * First if container <code>NControlContainer</code> is used in <code>JavaFX</code> environment<br>
	 * respective Javafx extension methods are called.<br>
	 * Otherwise assignement of handlers proceeds.<br>
	 * <br>
	 * Native container window <code>NControlContainer</code> handle is retrieved.<br>
	 * Once we have of handlers (source (.NET) and dest (JAVA)), embedding proceeds<br>
	 */
	private void embed() {

		try {
			initializeHost();
		} catch (MelritiaException e) {
			e.printStackTrace();
		}

		// Trying to determine if JavaFX is used
		if (IsJavaFxEnv(this.getClass().getClassLoader())) {
			NControlContainerFxExt nccfe = new NControlContainerFxExt();
			if (nccfe.RetrieveScene()) {
				fxExt = nccfe;
			}
		}

		// if JavaFX is enabled use respective extension method
		if (fxExt != null) {
			fxExt.ScheduleEmbedInvoke(this);
		} else {
			canvaHwnd = getHandle(this);

			log.Debug("23: Canva: " + canvaHwnd);

			if (canvaHwnd != -1) {
				try {
					embedded = (boolean) embedControlHelper.invoke("EmbedControl", canvaHwnd, host);
					host.set("ParentHandle", canvaHwnd);

					// getLocationOnScreen() throws when the component is not showing, hence the
					// check. Left is the negated screen x, e.g. a container at screen x 250 gives
					// Left -250.
					if (isShowing()) {
						int left = -getLocationOnScreen().x;
						host.set("Left", left);
						host.set("Top", 0);

					} else {
						log.Debug("Control is not showing yet... skipping resize");
					}

				} catch (MelritiaException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Counts location updates in resize().
	 */
	int locationUpdates = 0;

	/**
	 * <html>For internal use by package only.<br>
	 * Calculates current size and location of embedded host and moves it accordingly<br>
	 * in order to simulate the resizing
	 */
	protected void resize() {

		log.Debug("24: Resize called...");

		try {

			// Resizing needs a live host and a container that is registered and not marked closed.
			// containsKey is checked first because get() on a missing key returns null, and
			// unboxing null throws.
			if (host != null && instances.containsKey(this) && !instances.get(this) && !disposing && getAncestor() != null && getAncestor().isVisible()) {

				// An unset flag (-1) falls back to a type check on the ancestor. In an iconified
				// internal frame the host keeps its size.
				if (isJInternalFrame == 1 || (isJInternalFrame == -1 && (getAncestor() instanceof JInternalFrame))) {

					JInternalFrame jfr = ((JInternalFrame) getAncestor());
					if (!jfr.isIcon()) {
						host.set("Width", this.getWidth());
						host.set("Height", this.getHeight());
					}

				} else {

					// An explicitly set preferred size takes precedence over the current width and
					// height.
					if (isPreferredSizeSet()) {
						log.Debug("25: Resize isPrefferedSizeSet called...");

						Dimension preferredSize = getPreferredSize();
						int width = preferredSize.width;
						int height = preferredSize.height;

						host.set("Width", width);
						host.set("Height", height);

					} else {
						log.Debug("26: Resize isPrefferedSizeSet else called...");

						int width = this.getWidth();
						int height = this.getHeight();

						host.set("Width", width);
						host.set("Height", height);
					}

					// The location is updated at most 20 times per container, and only under
					// JavaFX. The counter is never reset.
					if (locationUpdates < 20) {
						if (fxExt != null) {
							log.Debug("27: Resize setting location called...");

							int left = -getLocationOnScreen().x;

							if (fxExt != null) {
								host.set("Left", left);
							} else {
								host.set("Left", left);
							}

							locationUpdates++;

							host.set("Top", 0);
						}
					}
				}

			}

		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void requestFocus() {

		try {
			log.Debug("28: Request focus called.");

			// Java focus is requested first. Then the host form is brought to the front and the
			// host and the user control are focused.
			currentPanel.requestFocusInWindow();

			if (host != null) {
				Melritia.getType("SicsClrController.SupportingLibs.FocusHelper").invoke("BringWindowToFront", host);
				host.invoke("Focus");

			}

			userControl.invoke("Focus");

		} catch (MelritiaException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sets the .NET items focused when tabbing into the container.
	 * 
	 * @param firstItem
	 *            item focused when tabbing forward into the container
	 * @param lastItem
	 *            item focused otherwise
	 */
	public void configureTabFocus(NObject firstItem, NObject lastItem) {
		this.firstFocusItem = firstItem;
		this.lastFocusItem = lastItem;
	}

	/**
	 * For internal use by package only
	 * 
	 * @return the nearest supported ancestor window, or null
	 */
	private Component checkAncestor() {

		log.Debug("29: Checking ancestor.");

		Component result = null;

		if (result == null) {
			log.Debug("30: Checking ancestor: testing JDialog.");
			// Search order is JDialog, Applet, JInternalFrame, JFrame, then Frame. A container in
			// a JInternalFrame inside a JFrame therefore resolves to the JInternalFrame. The flag
			// ends with the value of the last test run, so it is 1 only when the JInternalFrame
			// test matched.
			result = SwingUtilities.getAncestorOfClass(JDialog.class, this);
			isJInternalFrame = 0;
		}

		if (result == null) {
			log.Debug("31: Checking ancestor: testing Applet.");
			result = SwingUtilities.getAncestorOfClass(Applet.class, this);
			isJInternalFrame = 0;
		}

		if (result == null) {
			log.Debug("32: Checking ancestor: testing JInternalFrame.");
			result = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			isJInternalFrame = 1;
		}

		if (result == null) {
			log.Debug("33: Checking ancestor: testing JFrame.");
			result = SwingUtilities.getAncestorOfClass(JFrame.class, this);
			isJInternalFrame = 0;
		}

		if (result == null) {
			log.Debug("34: Checking ancestor: testing Frame.");
			result = SwingUtilities.getAncestorOfClass(Frame.class, this);
			isJInternalFrame = 0;
		}

		if (result != null)
			log.Debug("35: Checking ancestor: not null selected:" + result.getClass().getName());

		return result;
	}

	/**
	 * For internal use by package only
	 * 
	 * @return the cached parent window, looked up when not yet known
	 */
	private Component getAncestor() {

		log.Debug("36: Getting ancestor.");

		// The result is cached in parentFrame and reused until something sets it to null. While it
		// is cached, isJInternalFrame is left untouched.
		if (parentFrame == null) {
			log.Debug("37: Getting ancestor: testing JDialog.");
			parentFrame = SwingUtilities.getAncestorOfClass(JDialog.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("38: Getting ancestor: testing Applet.");
			parentFrame = SwingUtilities.getAncestorOfClass(Applet.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("39: Getting ancestor: testing JInternalFrame.");
			parentFrame = SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
			isJInternalFrame = 1;
		}

		if (parentFrame == null) {
			log.Debug("40: Getting ancestor: testing JFrame.");
			parentFrame = SwingUtilities.getAncestorOfClass(JFrame.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame == null) {
			log.Debug("41: Getting ancestor: testing Frame.");
			parentFrame = SwingUtilities.getAncestorOfClass(Frame.class, this);
			isJInternalFrame = 0;
		}

		if (parentFrame != null)
			log.Debug("42: Getting ancestor: not null selected:" + parentFrame.getClass().getName());

		return parentFrame;
	}

	/**
	 * Finalizer used by garbage collector
	 */
	@Override
	public void finalize() throws Throwable {

		// disposing is read by Close(), resize() and the embedding paths. Once set, Close() no
		// longer closes or disposes the form, and no re-embedding happens.
		disposing = true;

		log.Debug("43: *********** Finalized ***********.");

		super.finalize();
	}

	/**
	 * @param c
	 *            component whose native handle is read
	 * @return Native window handle of the component, or -1 when unavailable
	 */
	private static long getHandle(Component c) {
		try {
			// The handle is read from the private hwnd field of the Windows AWT peer by
			// reflection. Any failure, such as another toolkit, a missing field or refused access,
			// returns -1. A component without a peer, for example one not yet displayable, also
			// returns -1.
			Class<?> cl = Class.forName("sun.awt.windows.WComponentPeer");
			Field f = cl.getDeclaredField("hwnd");
			f.setAccessible(true);

			ComponentPeer cp = sun.awt.AWTAccessor.getComponentAccessor().getPeer(c);

			if (cp == null) {
				return -1;
			} else {
				return f.getLong(cp);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Parent window native handle cannot be retrieved.");
			return -1;
		}
	}

	/**
	 * Starts a daemon thread that keeps scheduling the .NET message pump on the AWT event thread
	 * while not all containers are closed, no container was created yet, or the lifecycle scope is APPLICATION_SCOPE.
	 */
	private static void PumpWinFormsEventsWithPause() {

		log.Debug(".NET Message pump starts ********* START");

		final EventsPump pump = new EventsPump();

		if (!pumpEventsRunning) {
			// Set before the thread starts, so a second call made meanwhile starts no second pump.
			pumpEventsRunning = true;
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {

					while (true) {

						// The loop stops only when every registered container is closed, at least
						// one container has been created and the scope is not APPLICATION_SCOPE.
						// An empty map counts as all closed, so after dispose() clears it the pump
						// stops. Before the first container exists the pump keeps running, because
						// it is started from the static initializer.
						if (all(instances.values()) && firstCreated && msgPumpLifecycleScope != MessagePumpLifecycleScope.APPLICATION_SCOPE) {
							break;
						}

						// Each pass queues one EventsPump run on the AWT event thread, so .NET
						// messages are processed there and never on this thread.
						EventQueue.invokeLater(pump);

						try {
							// This sets a 3 ms gap between queued pump runs. If the event thread
							// is busier than that, runs pile up in its queue.
							Thread.sleep(3);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

					}

					pumpEventsRunning = false;

					log.Debug(".NET Message pump stopes ********* STOP");

				}
			});
			// A daemon thread, so the pump never keeps the JVM alive on its own.
			th.setDaemon(true);
			th.start();
		}

	}

	/**
	 * Checks if all instances are closed
	 * 
	 * @param list
	 *            closed flags of the instances
	 * @return true if every flag is set
	 */
	private static boolean all(Collection<Boolean> list) {
		// Returns true for an empty collection. Values are always true or false, because only
		// those are ever put into the map. The pump thread calls this too, so the map is held
		// while its values are read.
		synchronized (instances) {
			for (boolean b : list) {
				if (!b)
					return false;
			}
		}
		return true;
	}

	/**
	 * For internal use only. Checks if class loader contains JavaFX dependency.
	 * 
	 * @param classLoader
	 * @return true if JavaFX is used
	 */
	private static boolean IsJavaFxEnv(ClassLoader classLoader) {
		boolean isJavaFxAvailable;
		try {
			classLoader.loadClass("javafx.embed.swing.JFXPanel");
			isJavaFxAvailable = true;
		} catch (final ClassNotFoundException e) {
			isJavaFxAvailable = false;
		}

		return isJavaFxAvailable;
	}

	/**
	 * Closes every container and then clears the map. An empty map stops the pump, and the next
	 * constructed container restarts it.
	 */
	public static void dispose() {
		for (NControlContainer ncc : instances.keySet()) {
			ncc.Close();
		}
		instances.clear();
	}

	/**
	 * By default the pump follows the number of open containers. APPLICATION_SCOPE keeps it
	 * running for good.
	 */
	private static MessagePumpLifecycleScope msgPumpLifecycleScope = MessagePumpLifecycleScope.VISIBLE_CONTAINERS_SCOPE;

	public static void setMessagePumpLifecycleScope(MessagePumpLifecycleScope scope) {
		log.Debug("Messagepump lifecycle scope changed to: " + scope);
		msgPumpLifecycleScope = scope;
	}

	static {

		// Dispose all containers when a window that exits the application on close is closing

		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				switch (event.getID()) {
				// Containers are disposed when a JFrame or JDialog with EXIT_ON_CLOSE starts
				// closing, before the JVM exits.
				case WindowEvent.WINDOW_CLOSING: {
					Object source = event.getSource();
					if (source instanceof JFrame) {
						if (((JFrame) source).getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE) {
							dispose();
						}
					}
					if (source instanceof JDialog) {
						if (((JDialog) source).getDefaultCloseOperation() == JDialog.EXIT_ON_CLOSE) {
							dispose();
						}
					}
				}
					break;
				}

			}

		}, AWTEvent.WINDOW_EVENT_MASK);

		// static initializer for Melritia
		try {
			// These references are added before any .NET object is created in this class.
			Melritia.addReference("System.Drawing");
			Melritia.addReference("System.Windows.Forms");
			Melritia.addReference("PresentationFramework");
			Melritia.addReference("WindowsFormsIntegration.dll");
		} catch (MelritiaException e1) {
			e1.printStackTrace();
		}

		// initialize quick/temporary/main containers
		try {

			dummyForm = Melritia.New("Form");
			// Zero size, no border, no taskbar entry, and a background equal to the transparency
			// key, so showing the form displays nothing.
			dummyForm.set("Width", 0);
			dummyForm.set("Height", 0);
			dummyForm.set("ShowInTaskbar", false);
			dummyForm.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));
			// black background is also the transparency key, so the form is invisible
			dummyForm.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
			dummyForm.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));

			wmEnableAdapter = Melritia.New("SicsClrController.SupportingLibs.WMEnableAdapter");
			wmEnableAdapter.addEventListener("WmEnable", new INEventListener() {

				@Override
				public void eventOccurred(Object[] arguments) {
					log.Debug("wm enable event detected");

					try {
						// Waits 100 ms on the thread raising the event, then applies the enable
						// state to every visible Java window through EnableWindow. Hidden windows
						// are not changed.
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					Boolean state = (Boolean) arguments[0];

					try {

						NType user32 = Melritia.getType("SicsClrController.SupportingLibs.User32");

						for (Window w : Window.getWindows()) {
							log.Debug("Checking window: " + w.getName());

							if (w.isVisible()) {
								long handle = getHandle(w);
								log.Debug("WM_ENABLED: " + handle);
								user32.invoke("EnableWindow", Melritia.New("IntPtr", handle), state);
							}

						}

					} catch (MelritiaException e) {
						e.printStackTrace();
					}

				}
			});
			wmEnableAdapter.set("Width", 0);
			wmEnableAdapter.set("Height", 0);
			// black background is also the transparency key, so the form is invisible
			wmEnableAdapter.set("BackColor", Melritia.getType("System.Drawing.Color").getRef("Black"));
			wmEnableAdapter.set("TransparencyKey", Melritia.getType("System.Drawing.Color").getRef("Black"));

			wmEnableAdapter.set("FormBorderStyle", new NEnum("FormBorderStyle", "None"));
			wmEnableAdapter.set("ShowInTaskbar", false);
			wmEnableAdapter.invoke("Show");

			embedControlHelperType = Melritia.getType("SicsClrController.SupportingLibs.EmbedControlHelper");
		} catch (MelritiaException e) {
			e.printStackTrace();
		}

		// Message pump is started respectively ONLY ONCE
		PumpWinFormsEventsWithPause();

		// Setup of mnemonics support
		setupMnemonicsSupport();

	}

}
