/*
 * Three framework versions. activate takes one, and getFramework reports it afterwards.
 */
package com.melritia;

/**
 * The .NET Framework loaded into the process. The name is also the suffix of the native files.
 */
public enum MelritiaFramework {
    v35,
    v40,
    v45
}
