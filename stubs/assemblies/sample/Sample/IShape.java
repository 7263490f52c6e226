/*
 * STAND-IN .NET assembly Sample.dll (not the product's code): the small library that the example
 * and the tests call, built as a jar that only the stand-in engine loads.
 */
package Sample;

public interface IShape {

    double Area();

    /** Generic: the type argument comes first. */
    String Kind(Class<?> type);
}
