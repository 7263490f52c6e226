/*
 * STAND-IN for the .NET side of the bridge (not the product's code): the CLR engine's licence
 * state notifier, whose ActivationSateUpdated event Melritia subscribes to.
 */
package SicsClrController.SupportingLibs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivationStateNotifier {

    public static final ActivationStateNotifier Instance = new ActivationStateNotifier();

    public enum ActivationState {
        NotActivated,
        Activated
    }

    /** The delegate type of the event. */
    public interface ActivationStateHandler {
        void Invoke(ActivationState state, String licence);
    }

    private final List<ActivationStateHandler> handlers = new CopyOnWriteArrayList<ActivationStateHandler>();

    public void add_ActivationSateUpdated(ActivationStateHandler handler) {
        handlers.add(handler);
    }

    public void remove_ActivationSateUpdated(ActivationStateHandler handler) {
        handlers.remove(handler);
    }

    public void raise(ActivationState state, String licence) {
        for (ActivationStateHandler handler : handlers) {
            handler.Invoke(state, licence);
        }
    }
}
