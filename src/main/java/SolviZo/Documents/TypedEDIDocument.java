/*
 * Holds the .NET object of a typed document in melritiaHandle, the field name that Activation
 * registers for passing wrappers as arguments.
 */
package SolviZo.Documents;

import com.melritia.api.NObject;

/**
 * Generated wrapper base of the typed SolviZo EDI documents.
 */
public class TypedEDIDocument {

    public NObject melritiaHandle;

    public TypedEDIDocument(NObject reference) {
        melritiaHandle = reference;
    }

    public void setMelritiaHandle(NObject reference) {
        melritiaHandle = reference;
    }
}
