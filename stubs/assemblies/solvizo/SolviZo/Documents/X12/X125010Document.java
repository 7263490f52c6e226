/*
 * STAND-IN for the third-party SolviZo EDI library (not its code): a typed X12 5010 document,
 * empty or built from a lightweight document that holds an X12 interchange.
 */
package SolviZo.Documents.X12;

import SolviZo.EDILightWeightDocument;

public class X125010Document {

    private final EDILightWeightDocument root;

    public X125010Document() {
        root = new EDILightWeightDocument();
    }

    public X125010Document(EDILightWeightDocument root) {
        String text = root.get_Text();
        if (text == null || !text.startsWith("ISA")) {
            throw new IllegalArgumentException("The root document is not an X12 interchange.",
                    new IllegalStateException("Segment ISA expected at position 0."));
        }
        this.root = root;
    }

    public EDILightWeightDocument get_Root() {
        return root;
    }

    public String get_Version() {
        return "005010";
    }
}
