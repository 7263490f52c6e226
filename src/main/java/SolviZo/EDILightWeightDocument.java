/*
 * Wraps one .NET EDILightWeightDocument. The class initializer runs the shared set-up once, and
 * each instance either creates a new .NET object or adopts a given handle.
 */
package SolviZo;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.api.NObject;

/**
 * Generated wrapper of SolviZo.EDILightWeightDocument.
 */
public class EDILightWeightDocument {

    static {
        // A set-up failure is printed, not rethrown, so the class still loads.
        try {
            Common.Activation.initializeMelritia();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NObject melritiaHandle;

    public EDILightWeightDocument() {
        try {
            this.melritiaHandle = Melritia.New("SolviZo.EDILightWeightDocument");
        } catch (MelritiaException e) {
            // On failure the handle stays null and the constructor returns normally.
            e.printStackTrace();
        }
    }

    public EDILightWeightDocument(NObject reference) {
        melritiaHandle = reference;
    }
}
