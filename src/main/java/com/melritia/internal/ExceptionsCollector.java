/*
 * Collects NExceptions into a static synchronized list once Initialize has run. Before that,
 * Collect drops them.
 */
package com.melritia.internal;

import com.melritia.api.NException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the .NET exceptions thrown to Java, once initialized.
 */
class ExceptionsCollector {

    private static List<NException> exceptions;

    static synchronized void Initialize() {
        // Repeated calls keep the existing list and its contents.
        if (exceptions == null) {
            exceptions = Collections.synchronizedList(new ArrayList<NException>());
        }
    }

    static void Collect(NException exception) {
        // The field is read once into a local so the null test and the add use the same list.
        List<NException> collected = exceptions;
        if (collected != null) {
            collected.add(exception);
        }
    }
}
