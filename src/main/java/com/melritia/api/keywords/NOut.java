/*
 * A mutable box passed as a ref or out argument. The value written back by the call is stored
 * through setArgument. dotNetType names the type to send when the argument is null.
 */
package com.melritia.api.keywords;

/**
 * A ref or out argument. After the call it holds the value .NET wrote back.
 */
public class NOut {

    private Object argument;
    /**
     * Stays null with the one-argument constructor.
     */
    private String dotNetType;

    public NOut(Object argument) {
        this.argument = argument;
    }

    /**
     * @param dotNetType the .NET type sent when the argument is null
     */
    public NOut(Object argument, String dotNetType) {
        this.argument = argument;
        this.dotNetType = dotNetType;
    }

    public Object getArgument() {
        return argument;
    }

    public void setArgument(Object argument) {
        this.argument = argument;
    }

    public String getDotNetType() {
        return dotNetType;
    }
}
