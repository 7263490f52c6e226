/*
 * Turns an array into the form a result is reported in: empty primitive arrays, Integer[],
 * String[] and other non-object arrays are returned unchanged, and an empty object array becomes
 * an empty ReferencesArrayParameter. Any other object array becomes a MixedArrayParameter. In it,
 * value-type and string elements stay as they are, and every other element is registered in the
 * JvmContext under a fresh random UUID key and replaced by a ReferenceParameter. The overload
 * taking cacheId differs only by appending that id as one extra final element.
 */
package com.melritia.internal;

import java.lang.reflect.Array;
import java.util.UUID;

public class ArrayToResultConverter {

    /**
     * Array.getLength throws IllegalArgumentException when the argument is not an array, so
     * callers must pass an array.
     */
    public static Object ConvertArrayToResultArray(Object array, JvmContext context, int cacheId) {

        int arrayLength = Array.getLength(array);
        if (arrayLength == 0) {
            // Only an empty reference-type array is replaced; an empty int[] or similar is
            // returned as is.
            if (array instanceof Object[]) {
                return new ReferencesArrayParameter(new ReferenceParameter[0]);
            }
            return array;
        }

        if (array instanceof Integer[]) {
            return array;
        }

        if (array instanceof String[]) {
            return array;
        }

        if (array instanceof Object[]) {
            Object[] objArray = (Object[]) array;

            // One slot longer than the input so the cache id fits last; for example [5, obj] with
            // cacheId 7 becomes [5, ReferenceParameter(uuid), 7].
            Object[] mixedArray = new Object[objArray.length + 1];

            MixedArrayParameter mixedArrayParam = new MixedArrayParameter((mixedArray));

            for (int i = 0; i < objArray.length; i++) {
                Object obj = objArray[i];
                if (ValueTypeDetector.IsValueTypeOrString(obj)) {
                    mixedArray[i] = obj;
                } else {
                    // Each non-value element gets its own key, so an object appearing twice is
                    // stored twice under different keys.
                    String guid = UUID.randomUUID().toString();
                    context.AddObject(guid, obj);
                    mixedArray[i] = new ReferenceParameter(guid);
                }
            }
            mixedArray[mixedArray.length - 1] = cacheId;
            return mixedArrayParam;
        }

        return array;
    }

    public static Object ConvertArrayToResultArray(Object array, JvmContext context) {

        int arrayLength = Array.getLength(array);
        if (arrayLength == 0) {
            if (array instanceof Object[]) {
                return new ReferencesArrayParameter(new ReferenceParameter[0]);
            }
            return array;
        }

        if (array instanceof Integer[]) {
            return array;
        }

        if (array instanceof String[]) {
            return array;
        }

        if (array instanceof Object[]) {
            Object[] objArray = (Object[]) array;

            Object[] mixedArray = new Object[objArray.length];

            MixedArrayParameter mixedArrayParam = new MixedArrayParameter((mixedArray));

            for (int i = 0; i < objArray.length; i++) {
                Object obj = objArray[i];
                if (ValueTypeDetector.IsValueTypeOrString(obj)) {
                    mixedArray[i] = obj;
                } else {
                    String guid = UUID.randomUUID().toString();
                    context.AddObject(guid, obj);
                    mixedArray[i] = new ReferenceParameter(guid);
                }
            }
            return mixedArrayParam;
        }

        return array;
    }
}
