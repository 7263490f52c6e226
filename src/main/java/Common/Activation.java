/*
 * Wrapper static initializers call this before any .NET object is created. It makes wrapper
 * arguments travel by their melritiaHandle field, then references SolviZo.dll.
 */
package Common;

import com.melritia.Melritia;
import com.melritia.MelritiaException;

/**
 * Generated set-up run before the first wrapper creates its .NET object.
 */
public class Activation {

    public static void initializeMelritia() throws MelritiaException {
        // Wrappers passed as arguments travel as their .NET object.
        Melritia.setUsePrivateHandleField(true, "melritiaHandle");
        Melritia.addReference("SolviZo.dll");
    }
}
