/*
 * STAND-IN for the third-party SolviZo EDI library (not its code): the lightweight EDI document,
 * the text of an interchange. Built as SolviZo.dll, loaded only by the stand-in engine.
 */
package SolviZo;

public class EDILightWeightDocument {

    private String text;

    public String get_Text() {
        return text;
    }

    public void set_Text(String value) {
        text = value;
    }
}
