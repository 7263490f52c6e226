/*
 * Adds writable by-ref values, the channel through which NOut arguments can get their written-back
 * values, and a settable cache id.
 */
package com.melritia.internal;

/**
 * A reply: besides its parameters it carries the values of by-ref arguments and a method cache id.
 */
interface IResultMessage extends IMessage {

    Object[] getByRefValues();

    void setByRefValues(Object[] byRefValues);

    void setCacheId(int cacheId);
}
