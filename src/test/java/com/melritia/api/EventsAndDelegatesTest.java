/*
 * Subscribes Java listeners to .NET events of a Calculator and passes Java callbacks as delegates.
 * Each test gets a new Calculator from @BeforeEach and a new empty seen list from its own
 * instance. Listeners append their arguments to seen or to local lists, so the counts show which
 * listener ran. A listener with a result hands a value back to the code that raised the event.
 */
package com.melritia.api;

import com.melritia.Melritia;
import com.melritia.MelritiaException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** .NET events and Java callbacks passed to .NET as delegates (Sample.dll). */
class EventsAndDelegatesTest {

    private NObject calculator;
    private final List<Object[]> seen = new ArrayList<Object[]>();

    @BeforeEach
    void create() throws MelritiaException {
        Melritia.addReference("Sample.dll");
        calculator = Melritia.New("Sample.Calculator");
    }

    @Test
    void eventsReachTheListenersUntilRemovedOrReleased() throws Exception {
        // Changed passes the sender as args[0] and the new Total as args[1]. Both listeners on the
        // event run.
        INEventListener first = args -> seen.add(args);
        List<Object> second = new ArrayList<Object>();
        calculator.addEventListener("Changed", first);
        calculator.addEventListener("Changed", (INEventListener) args -> second.add(args[1]));
        calculator.set("Total", 5);
        assertEquals(1, seen.size());
        assertEquals(5, (int) ((NObject) seen.get(0)[0]).get("Total"));
        assertEquals(5, seen.get(0)[1]);

        // Removal matches the same listener instance. Afterwards only the second list grows, to 5
        // and then 6.
        calculator.removeEventListener("Changed", first);
        calculator.set("Total", 6);
        assertEquals(1, seen.size());
        assertEquals(List.of(5, 6), second);

        NObject released = Melritia.New("Sample.Calculator");
        released.addEventListener("Changed", first);
        // releaseEventsSubscriptions drops the object's subscriptions, so setting Total to 7
        // reaches no one. A new subscription after that works again and brings seen to 2.
        released.releaseEventsSubscriptions();
        released.set("Total", 7);
        assertEquals(1, seen.size());
        released.addEventListener("Changed", first);
        released.set("Total", 8);
        assertEquals(2, seen.size());
    }

    @Test
    void aListenerMayRemoveItselfWhileTheEventIsRaised() throws Exception {
        // The listener removes itself while it is being invoked. That removal must not disturb the
        // running dispatch, and the second set finds no listener, so seen keeps one entry.
        calculator.addEventListener("Changed", new INEventListener() {
            @Override
            public void eventOccurred(Object[] args) {
                seen.add(args);
                try {
                    calculator.removeEventListener("Changed", this);
                } catch (MelritiaException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        calculator.set("Total", 5);
        calculator.set("Total", 6);
        assertEquals(1, seen.size());
    }

    @Test
    void theResultOfAListenerGoesBackToDotNet() throws Exception {
        // Validating passes the candidate value. The boolean result goes back to .NET, and false
        // makes the setter throw, with Total staying at its old value 50.
        INEventWithResultListener belowHundred = args -> (int) args[0] < 100;
        calculator.addEventListener("Validating", belowHundred);
        calculator.set("Total", 50);
        NException refused = assertThrows(NException.class, () -> calculator.set("Total", 500));
        assertEquals("Total 500 was refused.", refused.getMessage());
        assertEquals(50, (int) calculator.get("Total"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void removingFromADisposedObjectIsRefused() throws Throwable {
        // Calling finalize directly disposes the proxy, so a later removal on it is refused with a
        // "has been disposed" message.
        calculator.finalize();
        MelritiaException e = assertThrows(MelritiaException.class,
                () -> calculator.removeEventListener("Validating", (INEventWithResultListener) args -> true));
        assertTrue(e.getMessage().contains("has been disposed"));
    }

    @Test
    void delegatesAreCalledBackWithAndWithoutResult() throws Exception {
        // NDelegateWithResult names its delegate type either by NType or by string. Apply passes
        // its second argument to the callback and returns the callback's result, so 21 doubled
        // gives 42 and 3 negated gives -3.
        NDelegateWithResult twice = new NDelegateWithResult(Melritia.getType("Sample.Calculator+Transform")) {
            @Override
            public Object delegateCalled(Object[] arguments) {
                return (int) arguments[0] * 2;
            }
        };
        assertEquals(42, (int) calculator.invoke("Apply", twice, 21));
        NDelegateWithResult negate = new NDelegateWithResult("Sample.Calculator+Transform") {
            @Override
            public Object delegateCalled(Object[] arguments) {
                return -(int) arguments[0];
            }
        };
        assertEquals(-3, (int) calculator.invoke("Apply", negate, 3));

        // NDelegate returns nothing. Announce passes its message as the first argument of the
        // callback.
        NDelegate notify = new NDelegate("Sample.Calculator+Notify") {
            @Override
            public void delegateCalled(Object[] arguments) {
                seen.add(arguments);
            }
        };
        calculator.invoke("Announce", notify, "hello");
        assertEquals("hello", seen.get(0)[0]);
    }

    @Test
    void theDotNetLogReachesTheLoggerThroughAnActionOfString(@TempDir File folder) throws Exception {
        // Debug logging to a file is on only while SolviZo.dll is loaded, and it is reset in
        // finally so other tests write no log. The .NET assembly-load line then appears in the
        // Java log file with the absolute path.
        File log = new File(folder, "melritia.log");
        Logger.setDebug(true);
        try {
            Logger.setFilePath(log.getPath());
            Melritia.addReference("SolviZo.dll");
        } finally {
            Logger.setDebug(false);
            Logger.setFilePath(null);
        }
        assertTrue(Files.readString(log.toPath()).contains("Assembly loaded: " + new File("SolviZo.dll").getAbsolutePath()));
    }
}
