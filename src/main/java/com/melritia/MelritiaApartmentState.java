/*
 * The two COM threading models: multithreaded and single-threaded apartment.
 */
package com.melritia;

/**
 * COM apartment state of the thread that runs .NET code.
 */
public enum MelritiaApartmentState {
    MTA,
    STA
}
