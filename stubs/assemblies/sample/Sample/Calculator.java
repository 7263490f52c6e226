/*
 * STAND-IN .NET assembly Sample.dll (not the product's code): the small library that the example
 * and the tests call, built as a jar that only the stand-in engine loads. Members are named as the
 * CLR compiles them: properties get_X/set_X, the indexer get_Item/set_Item, events add_E/remove_E,
 * by-ref and out parameters one-element arrays, generic methods take their type arguments first.
 */
package Sample;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Calculator implements IShape {

    public enum Color { Red, Green, Blue }

    /** Up has a body of its own, so its class is an anonymous subclass of Rounding. */
    public enum Rounding { Down, Up { } }

    public interface ChangedHandler { void Invoke(Object sender, int total); }

    public interface ValidatingHandler { boolean Invoke(int value); }

    public interface Transform { int Invoke(int value); }

    public interface Notify { void Invoke(String text); }

    public static int Instances;
    public String Name = "calculator";
    public Calculator Parent;
    private int total;
    private Color color = Color.Red;
    private final List<Integer> memory = new ArrayList<Integer>(Arrays.asList(0, 0, 0));
    private final List<ChangedHandler> changed = new CopyOnWriteArrayList<ChangedHandler>();
    private final List<ValidatingHandler> validating = new CopyOnWriteArrayList<ValidatingHandler>();

    public Calculator() {
        Instances++;
    }

    public Calculator(int start) {
        this();
        total = start;
    }

    public Calculator(String name) {
        this();
        Name = name;
    }

    public int get_Total() {
        return total;
    }

    /** Validating handlers may refuse the value; Changed is raised once it is set. */
    public void set_Total(int value) {
        for (ValidatingHandler handler : validating) {
            if (!handler.Invoke(value)) {
                throw new IllegalArgumentException("Total " + value + " was refused.");
            }
        }
        total = value;
        for (ChangedHandler handler : changed) {
            handler.Invoke(this, value);
        }
    }

    public Color get_Color() {
        return color;
    }

    public void set_Color(Color value) {
        color = value;
    }

    public int get_Item(int index) {
        return memory.get(index);
    }

    public void set_Item(int index, int value) {
        memory.set(index, value);
    }

    public Calculator get_Item(String name) {
        return new Calculator(name);
    }

    public int Add(int a, int b) {
        return a + b;
    }

    public long Add(long a, long b) {
        return a + b;
    }

    public String Describe(Object value) {
        return value == null ? "null" : value.getClass().getName() + ":" + value;
    }

    public String Which(String value) {
        return "String";
    }

    public String Which(Calculator value) {
        return "Calculator";
    }

    public int[] Squares(int count) {
        int[] squares = new int[count];
        for (int i = 0; i < count; i++) {
            squares[i] = i * i;
        }
        return squares;
    }

    public double[] Series() {
        return Series(2);
    }

    public double[] Series(int count) {
        double[] series = new double[count];
        for (int i = 0; i < count; i++) {
            series[i] = total + i / 2.0;
        }
        return series;
    }

    public String[] Words(String text) {
        return text.split(" ");
    }

    public Calculator[] Clones(int count) {
        Calculator[] clones = new Calculator[count];
        for (int i = 0; i < count; i++) {
            clones[i] = new Calculator(total + i);
        }
        return clones;
    }

    public Object[] Mixed() {
        return new Object[]{1, "two", this};
    }

    public static int Twice(int value) {
        return 2 * value;
    }

    public static String TypeName(Class<?> type) {
        return type.getName();
    }

    public String Pair(Class<?> type, Object value) {
        return type.getSimpleName() + "=" + type.cast(value);
    }

    @Override
    public double Area() {
        return total * total;
    }

    @Override
    public String Kind(Class<?> type) {
        return "shape of " + type.getSimpleName();
    }

    public boolean TryParse(String text, int[] result) {
        try {
            result[0] = Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            result[0] = 0;
            return false;
        }
    }

    public void Swap(String[] a, String[] b) {
        String first = a[0];
        a[0] = b[0];
        b[0] = first;
    }

    public void Next(Color[] value) {
        value[0] = Color.values()[(value[0].ordinal() + 1) % Color.values().length];
    }

    public void Fill(String[] text) {
        text[0] = text[0] == null ? "filled" : text[0] + "!";
    }

    public BigDecimal Price(BigDecimal net, int percent) {
        return net.add(net.multiply(BigDecimal.valueOf(percent)).movePointLeft(2));
    }

    public BigDecimal[] Prices(BigDecimal net) {
        return new BigDecimal[]{net, Price(net, 20)};
    }

    public int Apply(Transform transform, int value) {
        return transform.Invoke(value);
    }

    public void Announce(Notify notify, String text) {
        notify.Invoke(text);
    }

    public void Fail(String message) {
        throw new IllegalStateException(message, new ArithmeticException("Attempted to divide by zero."));
    }

    public void add_Changed(ChangedHandler handler) {
        changed.add(handler);
    }

    public void remove_Changed(ChangedHandler handler) {
        changed.remove(handler);
    }

    public void add_Validating(ValidatingHandler handler) {
        validating.add(handler);
    }

    public void remove_Validating(ValidatingHandler handler) {
        validating.remove(handler);
    }
}
