/*
 * Walks the client path in a fixed order. It registers a licence listener, then tries activation
 * without stopping on refusal, and references an assembly. It then creates an object with one
 * constructor argument, calls it, sets and reads its members, and catches a .NET exception raised
 * through a call.
 */
import com.melritia.Melritia;
import com.melritia.MelritiaException;
import com.melritia.MelritiaFramework;
import com.melritia.api.NException;
import com.melritia.api.NObject;

/**
 * What a user writes: try to activate, load a .NET assembly, create an object, call it and catch
 * a .NET exception. Run from the project folder after the build (see README).
 */
public class Example {

    public static void main(String[] args) throws MelritiaException {
        // The listener is added before activate so that it hears the state that activation
        // reports, refused or not.
        Melritia.addActivationStateListener((state, licence) -> System.out.println("Licence state: " + state));
        try {
            // A refusal is only printed, so the rest of the example still runs.
            Melritia.activate("user@example.com", "MY-LICENCE-KEY", MelritiaFramework.v40);
        } catch (MelritiaException e) {
            System.out.println("Activation: " + e.getMessage());
        }

        Melritia.reference("target/assemblies/Sample.dll");

        NObject calculator = Melritia.New("Sample.Calculator", "demo");
        // invoke is generic in its result, so the int target makes the Integer unbox on
        // assignment.
        int sum = calculator.invoke("Add", 2, 3);
        calculator.set("Total", 42);
        System.out.println(calculator.get("Name") + ": 2 + 3 = " + sum + ", total " + calculator.get("Total"));

        try {
            // The .NET exception surfaces as NException, which keeps the .NET type name and an
            // inner exception.
            calculator.invoke("Fail", "Something went wrong in .NET");
        } catch (NException e) {
            System.out.println(".NET exception " + e.getExceptionTypeName() + ": " + e.getMessage()
                    + " (inner: " + e.getInnerException().getMessage() + ")");
        }

    }
}
